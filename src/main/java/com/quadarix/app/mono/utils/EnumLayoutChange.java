package com.quadarix.app.mono.utils;

/**
 * Each constant carries a fixed int code read through getType. Codes do not follow declaration
 * order.
 */
public enum EnumLayoutChange {
    NEW_UI_WITHOUT_OPTION(-1),
    NEW_UI_WITH_OPTION(0),
    OLD_UI_WITH_OPTION(1),
    OLD_UI_WITHOUT_OPTION(-2);

    int type;

    EnumLayoutChange(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * The same code as getType, under the name most layout screens read it by.
     */
    public int getValue() {
        return type;
    }
}
