package app.zaldetec.android

import android.content.Context
import android.content.SharedPreferences

/** Persistierte Einstellungen der App. */
class Prefs(context: Context) {

    /**
     * Every setter uses apply(): the value is readable at once, and the disk write happens
     * asynchronously.
     */
    private val sp = context.getSharedPreferences("zaldetec", Context.MODE_PRIVATE)

    /** Ingest-Endpoint; leer = noch nicht konfiguriert. */
    var url: String
        get() = sp.getString("url", "") ?: ""
        set(value) = sp.edit().putString("url", value.trim()).apply()

    /** Hintergrund-Abgleich aktiv. Standard an. */
    var auto: Boolean
        get() = sp.getBoolean("auto", true)
        set(value) = sp.edit().putBoolean("auto", value).apply()

    /** Inkrementelle Sync-Grenze. */
    var sentUntil: Long
        get() = sp.getLong("sentUntil", 0L)
        set(value) = sp.edit().putLong("sentUntil", value).apply()

    // ---- Ergebnis des letzten Laufs (für die Einstellungs-Anzeige) ------

    var lastRun: Long
        get() = sp.getLong("lastRun", 0L)
        set(value) = sp.edit().putLong("lastRun", value).apply()

    /**
     * Defaults to false, so before any run the status reads as not OK.
     */
    var lastOk: Boolean
        get() = sp.getBoolean("lastOk", false)
        set(value) = sp.edit().putBoolean("lastOk", value).apply()

    var lastMessage: String
        get() = sp.getString("lastMessage", "") ?: ""
        set(value) = sp.edit().putString("lastMessage", value).apply()

    /**
     * Gewählter Server, ohne abschließenden Schrägstrich. Leer, solange
     * keiner gewählt wurde.
     */
    var server: String
        get() = sp.getString("server", "") ?: ""
        set(value) = sp.edit().putString("server", value.trim().trimEnd('/')).apply()

    /**
     * Zeitpunkt des letzten Angebots des Health-Connect-Setups; das Angebot
     * wird höchstens einmal pro Woche wiederholt.
     */
    var askedAt: Long
        get() = sp.getLong("askedAt", 0L)
        set(value) = sp.edit().putLong("askedAt", value).apply()

    /**
     * Ob die Aufhebung der Akku-Optimierung bereits angeboten wurde.
     */
    var askedBattery: Boolean
        get() = sp.getBoolean("askedBattery", false)
        set(value) = sp.edit().putBoolean("askedBattery", value).apply()

}
