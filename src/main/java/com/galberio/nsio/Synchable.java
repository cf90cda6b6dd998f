/*
 * Declares one method, syncUpsClock, through which implementers receive a Date value.
 */
package com.galberio.nsio;

import java.util.Date;

public interface Synchable {
    void syncUpsClock(Date value);
}
