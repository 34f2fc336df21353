package themes.beautiful

class AppRepositoryInitCallback(private val repository: AppRepository) : WebUtils.Callback {

    override fun result(dl: Int, rt: Float, list: List<Model>) {
        if (repository.destroyed) {
            return
        }
        repository.activity.runOnUiThread {
            repository.adapter.setItems(dl, rt, list)
            if (repository.shouldShowRate) {
                repository.showReviewAlert()
            }
        }
    }

    override fun error() {
        if (repository.destroyed) {
            return
        }
        repository.activity.runOnUiThread {
            repository.adapter.onError()
        }
    }
}
