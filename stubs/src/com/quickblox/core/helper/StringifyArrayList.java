package com.quickblox.core.helper;

import java.util.ArrayList;

/**
 * Stand-in for the QuickBlox Android SDK 2.x list type (com.quickblox.core.helper.StringifyArrayList),
 * which is not served here: a plain list (the user's tags).
 */
public class StringifyArrayList<T> extends ArrayList<T> {
}
