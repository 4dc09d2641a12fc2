package com.milator.fragment.command;

/**
 * <b>Fragment command action types</b>
 *
 */
public enum FragmentAction {

    REPLACE("key_fragment_id"),
    REQUEST_CLIENT("key_fragment");

    private final String keys[];

    private FragmentAction(String... mKeys) {
        this.keys = mKeys;
    }

    /**
     * Check is the key is accepted
     * @param key check
     * @return check result
     */
    public boolean isAccepted(String key) {
        boolean result = false;
        for (String fkey : keys) {
            // Match is exact and case-sensitive; a null key never matches, because equals(null) is
            // false.
            if (fkey.equals(key)) {
                result = true;
                break;
            }
        }
        return result;
    }
}
