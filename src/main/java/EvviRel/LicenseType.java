/*
 * License tiers a check reports; undefiend is the default before checking.
 */
package EvviRel;

enum LicenseType {
    undefiend,
    free,
    demo,
    small,
    pro,
    expert
}
