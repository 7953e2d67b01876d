package de.caldetix.lokin.models.wrapper;

import java.util.HashMap;

/**
 * Query or form parameters of a chat backend request, by name, e.g. "user[external_user_id]".
 */
public class WQueryMap extends HashMap<String, String> {
}
