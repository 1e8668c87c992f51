/*
 * Implements SettingLookup with a lookup that never consults the name passed in.
 */
package com.dordadex.rsap;

public class DefaultSettingLookup implements SettingLookup {
    // Always returns 0
    @Override
    public int lookupValue(String name) { return 0; }
}
