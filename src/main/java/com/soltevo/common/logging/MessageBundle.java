package com.soltevo.common.logging;

import java.util.ResourceBundle;

/**
 * Localizes a message key: the text of the key's name in the resource bundle named after the key's
 * enum class, formatted with the given arguments.
 */
public final class MessageBundle {

    private MessageBundle () {
    }

    public static String localizeMessage (Enum<?> key, Object... args) {
        ResourceBundle resourceBundle = ResourceBundle.getBundle (key.getDeclaringClass ().getName ());
        return String.format (resourceBundle.getString (key.name ()), args);
    }
}
