/* Stand-in for brigadier (not its code): literal-only command trees, as ivrenderfix uses them. */
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
