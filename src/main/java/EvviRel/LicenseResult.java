/*
 * Carries one license check result; defaults mean status -1, invalid, undefiend type.
 */
package EvviRel;

import java.util.Date;

final class LicenseResult {
    int status = -1;
    Date expireDate;
    boolean valid = false;
    LicenseType type = LicenseType.undefiend;
}
