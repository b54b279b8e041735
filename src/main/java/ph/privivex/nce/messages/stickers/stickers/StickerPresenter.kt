/*
 * Loads sticker groups and group contents from a repository, and starts sending a chosen sticker.
 * Results reach the screen through LiveData values posted from background work. Each subscription
 * is added to the base class's disposables. startSending picks a recent or dynamic sender by the
 * kind of sticker given, keeps it, and records which kind was used, so getSenderTemplate can
 * return it afterwards. The sender reports progress back through the listener methods, and these
 * are forwarded to the view.
 */
package ph.privivex.nce.messages.stickers.stickers

import android.arch.lifecycle.MutableLiveData
import android.content.Context
import android.database.Cursor

import com.google.gson.Gson

import ehorizon.com.data.data.repository.StickerRepository
import ehorizon.com.data.database.entity.local.StickersEntity
import ehorizon.ph.base.presentation.BasePresenterLifeCycle

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.Collections

import ph.privivex.nce.messages.stickers.stickers.impl.StickerDynamicInstance
import ph.privivex.nce.messages.stickers.stickers.impl.StickerRecentInstance
import ph.privivex.nce.messages.stickers.stickers.impl.StickerSenderTemplate
import ph.privivex.nce.messages.stickers.stickers.listener.StickerSenderListener
import ph.privivex.nce.sip.SettingsProvider

class StickerPresenter(var repository: StickerRepository) : BasePresenterLifeCycle<StickerView, StickerRouter.Contract>(), StickerSenderListener {
    override fun onSenderPosition(indexPosition: Int) {
        view.onSenderPosition(indexPosition)
    }

    override fun onSenderReset() {
        // The view is checked for null before a reset is passed on.
        if (view != null) view.onSenderReset()
    }


    private var recentInstance: StickerRecentInstance? = null
    private var dynamicInstance: StickerDynamicInstance? = null
    private var isDynamic: Boolean = false
    /**
     * Carries sticker groups for StickerDialog.observeStickers. It is typed Any, so the observer
     * casts the value.
     */
    var stickersLiveData = MutableLiveData<Any>()
    var myStickersLiveData = MutableLiveData<Any>()
    var recentLiveData = MutableLiveData<Any>()
    var dynamicLiveData = MutableLiveData<Any>()
    fun loadStickers() {

        // The repository is queried with the current group key. Work runs on the io scheduler and
        // results are posted to the LiveData.
        disposables.add(repository.getStickerGroups(false, repository.getStickerGroupKey())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(Consumer { stickers ->
                    stickersLiveData.postValue(stickers)
                }, Consumer {
                    // A failed load shows no sticker groups, as an empty sticker set does.
                    stickersLiveData.postValue(emptyList<Any>())
                }))
    }

    // Each "name" is a file path, a JSON sticker entity, a remote URL or a stored sticker's name
    fun parseStickerCursor(cursor: Cursor?): List<Any> {
        val files = ArrayList<Any>()
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    for (i in 0 until cursor.count) {
                        // The name column is read fresh for each test. A leading slash means a
                        // local file path, and a leading brace means JSON for a sticker entity.
                        if (cursor.getString(cursor.getColumnIndexOrThrow("name")).startsWith("/")) {
                            files.add(cursor.getString(cursor.getColumnIndexOrThrow("name")))
                        } else if (cursor.getString(cursor.getColumnIndexOrThrow("name")).startsWith("{")) {
                            val json = cursor.getString(cursor.getColumnIndexOrThrow("name"))
                            val stickers = Gson().fromJson<StickersEntity>(json, StickersEntity::class.java)
                            files.add(stickers)
                        } else if (cursor.getString(cursor.getColumnIndexOrThrow("name")).startsWith(SettingsProvider.DFS_URL + "/")) {
                            files.add(cursor.getString(cursor.getColumnIndexOrThrow("name")))
                        } else {
                            // Any other value is taken as a stored sticker name after removing
                            // double quotes. Rows whose name matches no stored sticker are
                            // skipped.
                            val name = cursor.getString(cursor.getColumnIndexOrThrow("name")).replace("\"", "")
                            val stickers: StickersEntity? = repository.localDataSource.stickersDao.findByName(name)
                            if (stickers != null)
                                files.add(stickers)
                        }
                        // Visits exactly count rows, starting from the first.
                        cursor.moveToNext()
                    }
                }
            }
        } finally {
            // The cursor is closed even when parsing throws.
            cursor?.close()
        }
        return files
    }

    fun startSending(context: Context, imagePath: Any?) {
        // Only a sticker entity counts as dynamic. A string is never dynamic, even when it is a
        // remote URL.
        isDynamic = imagePath is StickersEntity
        // A string that does not start with the remote base URL and a slash goes to the recent
        // sender. A remote URL string or a sticker entity goes to the dynamic sender. A sticker
        // entity is sent by its image URL.
        if (imagePath is String && !imagePath.startsWith(SettingsProvider.DFS_URL + "/")) {
            recentInstance = StickerRecentInstance(context, imagePath.toString(), this)
            recentInstance!!.send()
        } else {
            val imageStr = if (imagePath is String) imagePath.toString() else (imagePath as StickersEntity).imageUrl

            dynamicInstance = StickerDynamicInstance(context, imageStr, this)
            dynamicInstance!!.send()
        }
    }


    /** The stickers of the group, as they are kept. */
    fun loadStickersByCollection(groupName: String): MutableLiveData<List<StickersEntity>> {
        val stickersData = MutableLiveData<List<StickersEntity>>()
        // Each call gives a new LiveData. On error nothing is posted, so its observers receive no
        // value.
        disposables.add(io.reactivex.Flowable.fromCallable { repository.getStickersByCollection(groupName) }
                .subscribeOn(Schedulers.io())
                .subscribe(Consumer { stickers -> stickersData.postValue(stickers) }, Consumer { }))
        return stickersData
    }

    fun isEmptySticker() = repository.emptySticker

    fun getSenderTemplate(): StickerSenderTemplate? {
        // Follows the isDynamic flag set by the last startSending. It is null if no sender of that
        // kind has been made.
        return if (isDynamic) dynamicInstance else recentInstance
    }

    companion object {

        // Reads the "body" column of every row, then closes the cursor
        @JvmStatic
        fun readBodies(cursor: Cursor): List<String> {
            // The list is filled in one pass. An empty cursor starts after its last row, so it
            // gives an empty list.
            val bodies = Collections.synchronizedList(ArrayList<String>())
            cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                bodies.add(cursor.getString(cursor.getColumnIndex("body")))
                cursor.moveToNext()
            }
            cursor.close()
            return bodies
        }
    }


}
