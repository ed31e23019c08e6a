package com.sylarel.betaagent

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Pure CSV serializer for saved records.
 *
 * Defensive encoding:
 * - Leading BOM so Excel opens the UTF-8 file correctly.
 * - RFC4180 quoting: every cell wrapped in quotes; embedded quotes doubled.
 * - CR/LF inside a cell replaced by " | " so rows never break.
 * - CSV formula-injection guard: cells starting with = + - @ (after optional
 *   leading whitespace) or with a tab/CR are prefixed with a single quote.
 * - Fixed header row; empty optional fields.
 */
object CsvExporter {

  /**
   * Written first so Excel detects UTF-8; countDataRows strips it again before counting.
   */
  private const val BOM = "\uFEFF"

  /**
   * Order must match the cell lists built in build, one cell per header.
   */
  val HEADER = listOf("handle", "name", "email", "phone", "source", "captured_at", "raw_text", "needs_review")

  private val LINE_BREAKS = Regex("\\r\\n|\\r|\\n")

  fun build(records: List<CreatorRecord>, timeZone: TimeZone = TimeZone.getDefault()): String {
    // Created per call because SimpleDateFormat is not thread-safe; Locale.US keeps the digits
    // ASCII.
    val timestampFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { this.timeZone = timeZone }

    return buildString {
      append(BOM)
      append(HEADER.joinToString(","))
      // CRLF row terminator as in RFC4180; countDataRows splits on exactly this sequence.
      append("\r\n")

      records.forEach { record ->
        val cells = listOf(
          guard(record.handle),
          guard(record.name),
          guard(record.email),
          record.phone,
          guard(record.source),
          timestampFormat.format(Date(record.capturedAt)),
          guard(record.rawText),
          if (record.needsReview) "yes" else "",
        )
        // guard runs before quote, so the single-quote prefix ends up inside the surrounding
        // quotes.
        append(cells.joinToString(",") { quote(it) })
        append("\r\n")
      }
    }
  }

  /**
   * Columns for lead exports. Distinguishes a WhatsApp number from a bare
   * phone or an email.
   */
  val LEAD_HEADER = listOf(
    "platform", "username", "display_name", "profile_url",
    "whatsapp_number", "alternate_phone", "business_email",
    "contact_sources", "verification_status", "scan_status",
    "created_at", "updated_at", "followers", "followers_count",
  )

  /**
   * Export one row per lead plus one row per still-unlinked review-queue
   * observation, so nothing captured is dropped from the export.
   */
  fun buildLeads(
    leads: List<LeadView>,
    timeZone: TimeZone = TimeZone.getDefault(),
    review: List<ReviewItem> = emptyList(),
  ): String {
    val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { this.timeZone = timeZone }

    return buildString {
      append(BOM)
      append(LEAD_HEADER.joinToString(","))
      append("\r\n")

      leads.forEach { lead ->
        val cells = listOf(
          lead.platform.label,
          if (lead.username.isEmpty()) "" else guard("@${lead.username}"),
          guard(lead.displayName),
          lead.profileUrl,
          lead.values(ContactType.WHATSAPP).joinToString("; "),
          lead.values(ContactType.PHONE).joinToString("; "),
          guard(lead.values(ContactType.EMAIL).joinToString("; ")),
          lead.contacts.map { it.source.label }.distinct().joinToString("; "),
          lead.verification.label,
          lead.lastStatus.label,
          stamp.format(Date(lead.createdAt)),
          stamp.format(Date(lead.updatedAt)),
          lead.followers,
          lead.followersCount.toString(),
        )
        append(cells.joinToString(",") { quote(it) })
        append("\r\n")
      }

      // Unlinked observations keep their place in the export (never silently
      // dropped). Each value lands only in the column of its own contact type,
      // and every row is tagged needs-review so a human can verify before use.
      review.forEach { item ->
        val cells = listOf(
          item.platform.label,
          "",
          "",
          "",
          reviewValue(item, ContactType.WHATSAPP),
          reviewValue(item, ContactType.PHONE),
          guard(reviewValue(item, ContactType.EMAIL)),
          item.source.label,
          Verification.NEEDS_REVIEW.label,
          "Unlinked contact (review queue: ${item.reason})",
          stamp.format(Date(item.firstSeen)),
          stamp.format(Date(item.lastSeen)),
          "",
          "",
        )
        append(cells.joinToString(",") { quote(it) })
        append("\r\n")
      }
    }
  }

  /**
   * Puts a value only in the column of the item's own type, e.g. an EMAIL item leaves both phone
   * columns empty.
   */
  private fun reviewValue(item: ReviewItem, type: ContactType): String =
    if (item.type == type) item.display else ""

  /** Count logical data rows (non-empty lines beyond the header). */
  fun countDataRows(csv: String): Int {
    val withoutBom = csv.removePrefix(BOM)
    // This count relies on quote turning every embedded line break into " | ", so each record is
    // exactly one line.
    val lines = withoutBom.split("\r\n").filter { it.isNotEmpty() }
    // Subtracts the header line; input with no lines at all, such as an empty string, gives -1.
    return lines.size - 1
  }

  private fun quote(value: String): String {
    // Example: "a\r\nb" becomes "a | b", and "\r\n" is replaced before a lone "\r" or "\n" can
    // split it.
    val sanitized = value.replace(LINE_BREAKS, " | ")
    // Example: say "hi" becomes "say ""hi""" with outer quotes, per RFC4180.
    return "\"" + sanitized.replace("\"", "\"\"") + "\""
  }

  private fun guard(value: String): String {
    val trimmed = value.trimStart()
    val firstVisible = trimmed.firstOrNull()
    // && binds tighter than ||: a leading tab or CR is risky, or the first non-whitespace char is
    // = + - @.
    val risky = value.isNotEmpty() && (value[0] == '\t' || value[0] == '\r') ||
      (firstVisible != null && firstVisible in "=+-@")
    // Example: "  =SUM(A1)" becomes "'  =SUM(A1)"; the prefix goes on the untrimmed value.
    return if (risky) "'$value" else value
  }
}
