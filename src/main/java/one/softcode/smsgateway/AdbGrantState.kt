package one.softcode.smsgateway

/** Dijeljeno stanje zadatka dodjele dozvola preko ADB-a. */
object AdbGrantState {
    /** true dok se zadatak izvršava */
    @Volatile var running: Boolean = false

    /** null = nema rezultata, inače rezultat zadnjeg pokušaja */
    @Volatile var success: Boolean? = null

    /** poruka za prikaz korisniku */
    @Volatile var status: String = ""
}
