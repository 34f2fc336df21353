package themes.beautiful

import androidx.recyclerview.widget.GridLayoutManager

class AppRepositoryOnCreateSpanSizeLookup : GridLayoutManager.SpanSizeLookup() {
    override fun getSpanSize(position: Int): Int = if (position == 0) {
        2
    } else {
        1
    }
}
