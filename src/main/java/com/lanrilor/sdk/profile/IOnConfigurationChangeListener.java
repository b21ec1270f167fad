package com.lanrilor.sdk.profile;

import java.util.Map;
import java.util.Set;

/**
 * Hears a changed SDK profile, with the names of the changed settings under each group type.
 */
public interface IOnConfigurationChangeListener {

    void onConfigurationChanged(Profile profile, Map<String, Set<String>> changedKeys);
}
