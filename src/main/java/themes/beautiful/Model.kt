package themes.beautiful

data class Model(
        val name: String = "",
        val packName: String = "",
        val thumb: String = "",
        val url: String = "",
        val downloads: Int = 500,
        val time: Long = System.currentTimeMillis(),
        val rating: Float = 4.9f
)
