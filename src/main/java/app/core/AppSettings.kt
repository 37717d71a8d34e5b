package app.core

/**
 * The one settings instance. The state and its accessors live in the Java class AppSettingsBase,
 * so Kotlin reads them as AppSettings.isLightTheme or AppSettings.isLightTheme(), and Java as
 * AppSettings.instance.isLightTheme() or AppSettings.INSTANCE.isLightTheme().
 */
object AppSettings : AppSettingsBase() {
    enum class DeviceType {
        Tablet,
        BigTablet,
        Phone,
        SmallPhone,
        TinyPhone
    }

    @JvmField
    val instance: AppSettings = this

    /** A count loaded from the database (loadStats) and read by the achievement submissions. */
    class AnswerCount {
        private var count = 0

        fun value(): Int = count

        fun update(value: Int) {
            count = value
        }
    }

    /** Totals the other edition hands over (MyDataTransferReceiver), kept for the session. */
    class ImportedStats {
        var daysPlayed = 0
    }

    private val importedStats = ImportedStats()

    fun getStats(): ImportedStats = importedStats

    private val totalCount = AnswerCount()
    private val regionCount = AnswerCount()

    fun totalAnswered(): AnswerCount = totalCount

    fun regionAnswered(): AnswerCount = regionCount
}
