/*
 * Single-method lookup returning an integer value for a setting name.
 */
package com.dordadex.rsap;

public interface SettingLookup {
    int lookupValue(String name);
}
