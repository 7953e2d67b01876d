package com.quickblox.chat.model;

/**
 * Stand-in for the QuickBlox Android SDK 2.x dialog type (com.quickblox.chat.model.QBDialogType),
 * which is not served here. The code is the {@code type} the chat backend's REST API uses.
 */
public enum QBDialogType {
    PUBLIC_GROUP(1),
    PRIVATE(3);

    private final int mCode;

    QBDialogType(int code) {
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
