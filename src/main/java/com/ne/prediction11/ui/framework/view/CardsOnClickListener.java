package com.ne.prediction11.ui.framework.view;

/**
 * Click on a card of a list; id identifies the item (match id or team sequence value).
 */
@FunctionalInterface
public interface CardsOnClickListener {
    void onClick(String id);
}
