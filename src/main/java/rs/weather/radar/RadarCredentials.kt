package rs.weather.radar

object RadarCredentials {
    /**
     * All three values stay null until setup is called. ForecaRadarProvider checks login
     * and password with checkNotNull, so authentication throws before then.
     */
    private var baseUrl: String? = null
    private var login: String? = null
    private var password: String? = null

    fun getLogin(): String? {
        return login
    }

    fun getPassword(): String? {
        return password
    }

    /**
     * Sets the credentials used to access the radar data.
     */
    fun setup(baseUrl: String, login: String, password: String) {
        this.baseUrl = baseUrl
        this.login = login
        this.password = password
    }
}
