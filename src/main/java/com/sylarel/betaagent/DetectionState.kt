/*
 * Enumerates detection outcomes a user can act on, from an email or phone found to panel,
 * username, capture/OCR or non-profile failures.
 */
package com.sylarel.betaagent

/** User-actionable detection health. */
enum class DetectionState {
  EMAIL_FOUND,
  PHONE_FOUND,
  CONTACT_PANEL_NO_CONTACT,
  CONTACT_BUTTON_NOT_OPENED,
  NO_ELIGIBLE_CONTACT,
  USERNAME_UNREADABLE,
  CAPTURE_OR_OCR_FAILURE,
  NOT_A_PROFILE,
}
