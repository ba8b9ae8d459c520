package com.brarenor.quickmuni;

/**
 * Makes a string usable as a private file name. The result is also used as a geofence request id.
 */
class FileNameCleaner {

    /**
     * Replaces path separators, characters that file systems reject and control characters with
     * '_'. The same input always gives the same name, so a name can be rebuilt to find its file.
     */
    static String cleanFileName(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
    }
}
