package app.category

/**
 * The answer log AppSettings.recordAnswer keeps per question id.
 */
class AnswerLog {
    enum class Result {
        Correct, Wrong
    }
}
