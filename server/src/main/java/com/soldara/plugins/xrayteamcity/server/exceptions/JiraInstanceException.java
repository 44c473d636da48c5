/*
 * A checked exception for failures involving a Jira instance, with constructors that take a
 * message, a cause, both or neither.
 */
package com.soldara.plugins.xrayteamcity.server.exceptions;

public class JiraInstanceException extends Exception {

    public JiraInstanceException() {
    }

    public JiraInstanceException(String message) {
        super(message);
    }

    public JiraInstanceException(String message, Throwable cause) {
        super(message, cause);
    }

    public JiraInstanceException(Throwable cause) {
        super(cause);
    }
}
