/*
 * A Serializable holder for the token, type and s_uuid strings, all declared on one line.
 */
package com.evneren.app.type;

import java.io.Serializable;

public class UserResponse implements Serializable {
    public String token, type, s_uuid;
}
