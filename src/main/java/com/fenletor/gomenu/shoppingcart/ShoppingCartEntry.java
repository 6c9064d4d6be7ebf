package com.fenletor.gomenu.shoppingcart;

public class ShoppingCartEntry {
    private Item mItem;
    private int mQuantity;

    /**
     * Instantiates a new shopping cart entry.
     *
     * @param item the item
     * @param quantity the quantity we order
     */
    public ShoppingCartEntry(Item item, int quantity) {
        super();
        this.mItem = item;
        this.mQuantity = quantity;
        // The item's quantity is kept in step with mQuantity, here and in setQuantity.
        this.mItem.setQty(mQuantity);
    }

    /**
     * Gets the item.
     *
     * @return the item
     */
    public Item getItem() {
        return mItem;
    }

    /**
     * Gets the quantity.
     *
     * @return the quantity
     */
    public int getQuantity() {
        return mQuantity;
    }

    /**
     * Sets the quantity.
     *
     * @param quantity the quantity to add (or remove)
     * @return updated quantity
     */
    public int setQuantity(int quantity) {
        // Adds a delta rather than setting a value. A total below zero is clamped, e.g. 2 + (-5)
        // gives 0. The item's resulting quantity is returned.
        mQuantity += quantity;

        if (mQuantity < 0) {
            mQuantity = 0;
        }

        mItem.setQty(mQuantity);
        return mItem.getQty();
    }
}
