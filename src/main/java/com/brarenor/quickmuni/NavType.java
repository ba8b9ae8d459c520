/*
 * Lists the kinds of entries a NavItem can represent.
 */
package com.brarenor.quickmuni;

enum NavType {
    HEADER, SECTIONHEAD, FRAGVIEW, AGENCY, MAP    
};
