package com.sylarel.betaagent

/**
 * Conservative fallback for crowded creator bios where OCR places a contact
 * label on one line and the spaced real address on a following line. It requires
 * an explicit business label (or contact emoji) plus a complete local-part/domain
 * pair. It does not guess domains or accept single-token mail.
 */
object DenseBioContactRescue {
  private val businessLabel = Regex(
    "(?i)(collab(?:s|oration|orations)?|collab\\s*with|business\\s*(?:enquiry|inquiry|queries|contact)|" +
      "work\\s*with\\s*me|inquir(?:y|ies)|enquir(?:y|ies)|bookings?|partnerships?|" +
      "email|e-mail|mail|contact|reach\\s*me|whats\\s*app|wa\\s*me|dm\\s*for)"
  )

  private val atWords = Regex("(?i)\\s*(?:\\(at\\)|\\[at\\]|\\{at\\}|\\bat\\b)\\s*")
  private val dotWords = Regex("(?i)\\s*(?:\\(dot\\)|\\[dot\\]|\\{dot\\}|\\bdot\\b)\\s*")
  private val spacedMail = Regex(
    "(?i)(?<![\\w@])([a-z0-9][a-z0-9._%+\\-]{0,63})\\s*@\\s*" +
      "([a-z0-9](?:[a-z0-9-]|\\s){0,60}[a-z0-9])\\s*[.,]\\s*" +
      "(com|in|net|org|co\\.in|io|me|biz|email)(?![a-z])"
  )
  private val emojiLabels = Regex("[✉✉️📧📩💌☎📞📱🤝]")
  private val phoneLike = Regex("(?<![a-zA-Z0-9])(?:\\+?\\d[\\d \\-().]{7,22}\\d)(?![a-zA-Z0-9])")
  private val skip = Regex(
    "(?i)(followers?|following|posts?|views?|likes?|reels?|copyright|otp|order\\s*id|" +
      "pincode|zip\\s*code)"
  )

  fun extract(raw: String, region: String = ContactExtractor.DEFAULT_REGION): List<ContactCandidate> {
    if (raw.isBlank()) return emptyList()
    // Fold full-width and small "@", colons and separators to ASCII so the patterns below match.
    val text = raw
      .replace('\u00A0', ' ')
      .replace('＠', '@')
      .replace('﹫', '@')
      .replace('•', ' ')
      .replace('｜', ' ')
      .replace('：', ':')
    // Blank lines are dropped, so "previous" and "next" line below mean the neighbouring non-blank
    // lines.
    val lines = text.lines().map { it.trim() }.filter { it.isNotBlank() }
    val out = mutableListOf<ContactCandidate>()

    for (i in lines.indices) {
      val line = lines[i]
      // A label on the line above counts, since context joins the previous and current line.
      val context = listOfNotNull(lines.getOrNull(i - 1), line).joinToString(" ")
      // Dense/crowded bios use emoji section markers instead of contact words,
      // so a ✉/📧 label is itself accepted as the contact signal.
      if (!businessLabel.containsMatchIn(context) && !emojiLabels.containsMatchIn(context)) continue

      // A label and its real address are often split by line breaks. Looking
      // up to two lines forward keeps the rescue local to this bio block.
      val bioWindow = lines.subList(i, minOf(i + 3, lines.size)).joinToString(" ")
      val repaired = atWords.replace(bioWindow, "@")
        .replace(dotWords, ".")
        // Common crowded-bio OCR mistake: `name@ gmail.com`.
        .replace(Regex("(?i)@\\s+(?=(?:gmail|googlemail|outlook|yahoo|hotmail|icloud|protonmail|rediffmail)\\b)"), "@")
      spacedMail.findAll(repaired).forEach { match ->
        if (match.groupValues[1].lowercase() in ContactExtractor.NOT_A_LOCAL_PART) return@forEach
        val normalized = "${match.groupValues[1]}@${match.groupValues[2].replace(" ", "")}.${match.groupValues[3]}"
          .lowercase()
        if (RecordExtractor.isValidEmail(normalized)) {
          out += ContactCandidate(ContactType.EMAIL, normalized, match.value, ContactSource.BIO, 0.55, needsReview = false)
        }
      }

      // Phones are taken from the labelled line and the next one, unless the
      // context looks like counters or other non-contact numbers.
      if (skip.containsMatchIn(context)) continue
      listOfNotNull(line, lines.getOrNull(i + 1)).forEach { candidateLine ->
        phoneLike.findAll(candidateLine).forEach { match ->
          val normalized = ContactExtractor.normalizePhone(match.value, region) ?: return@forEach
          // WhatsApp is decided from the label context, even when the number comes from the next
          // line.
          val type = if (context.contains(Regex("(?i)whats\\s*app|wa\\s*me|wa\\.me"))) {
            ContactType.WHATSAPP
          } else {
            ContactType.PHONE
          }
          out += ContactCandidate(type, normalized, match.value, ContactSource.BIO, 0.65, needsReview = false)
        }
      }
    }

    // Keeps the first candidate per type and value; one number may appear as both PHONE and
    // WHATSAPP.
    return out.distinctBy { it.type to it.normalized }
  }
}
