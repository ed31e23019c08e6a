package com.sylarel.betaagent

/** Which capture path produced the contact. */
enum class ContactSource(val label: String) {
    /**
     * label is shown text and may include spaces and parentheses.
     */
    BIO("Bio"),
    CONTACT_DIALOG("Contact dialog"),
    EMAIL_BUTTON("Email button"),
    API("API"),
    /** Contacts imported from an earlier SYLAREL version. */
    IMPORTED("Imported (earlier SYLAREL version)"),
}
