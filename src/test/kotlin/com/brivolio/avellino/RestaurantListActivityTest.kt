/*
 * Robolectric tests that seed the database with raw SQL, start RestaurantListActivity and check
 * the RestaurantItemView rows it builds. They cover labels, service icons, status badges, teaser
 * images, the delayed action bar, the blur and the navigation events. Native graphics mode gives
 * real pixels for the bitmap checks, and waitUntil awaits work that finishes on other threads or
 * in delayed messages.
 */
package com.brivolio.avellino

import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Looper
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.TextView
import com.brivolio.avellino.events.Event
import com.brivolio.avellino.events.EventMng
import com.brivolio.avellino.events.MyEvent
import com.brivolio.avellino.page.RestaurantListActivity
import com.brivolio.avellino.restaurant.RestaurantDB
import com.brivolio.avellino.views.RestaurantItemView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.nio.file.Files

/**
 * Walks the view tree depth-first, so rows come back in on-screen order. A RestaurantItemView's
 * own children are not searched.
 */
internal fun itemViews(view: View): List<RestaurantItemView> = when (view) {
    is RestaurantItemView -> listOf(view)
    is ViewGroup -> (0 until view.childCount).flatMap { itemViews(view.getChildAt(it)) }
    else -> emptyList()
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RestaurantListActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var db: SQLiteDatabase

    @Before
    fun setUp() {
        // A fresh helper for each test, so getInstance with false inside the activity finds this
        // one.
        db = ClientLocalDatabaseMng.getInstance(context, true).writableDatabase
    }

    // services: has_delivery, has_pickup, has_table_reservation, has_order_later; open: delivery_open, pickup_open
    private fun restaurant(id: Int, services: String, open: String? = "0,0", status: String = "live", cdn: String = "file:///none/") {
        // Twelve values in column order. distance is id × 1.5, and the four service strings are
        // stored as integers through the columns' INTEGER affinity.
        db.execSQL("INSERT INTO restaurant VALUES (?,?,?,?,?,?,?,?,?,?,?,?)", arrayOf<Any>(id, "uid$id", "Restaurant $id", "Pizza", cdn,
            """{"native_teaser":"teaser$id.png"}""", id * 1.5, status, *services.split(",").toTypedArray()))
        // Passing null for open leaves no open_status row at all.
        if (open != null) db.execSQL("INSERT INTO open_status VALUES (?,?,?)", arrayOf<Any>(id, *open.split(",").toTypedArray()))
    }

    /**
     * setup drives the activity through create, start and resume and makes it visible.
     */
    private fun start() = itemViews(Robolectric.buildActivity<RestaurantListActivity>(RestaurantListActivity::class.java).setup().get().window.decorView)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitUntil(done: () -> Boolean) {
        // Polls up to 250 times at 20 ms, about 5 s in all, and runs queued main-looper work
        // between checks.
        repeat(250) { if (done()) return; Thread.sleep(20); idle() }
        assertTrue(done())
    }

    private fun delegate(action: (Array<out Any?>) -> Unit) = object : MyDelegate() {
        override fun execute(vararg param: Any?) = action(param)
    }

    private fun bar(item: RestaurantItemView) = item.restaurantFindViewById(R.id.layout_bottom_action)

    /**
     * Returns the top-left pixel, and throws unless the drawable is a BitmapDrawable.
     */
    private fun pixel(drawable: Drawable) = (drawable as BitmapDrawable).bitmap.getPixel(0, 0)

    @Test
    fun listShowsEachRestaurantWithItsServiceIcons() {
        // Restaurant 1 offers delivery and pickup, and restaurant 2 offers reservation and order
        // later. Icons are checked in the order delivery, pickup, reservation, order later.
        restaurant(1, "1,1,0,0")
        restaurant(2, "0,0,1,1")
        val items = start()
        assertEquals(listOf("Restaurant 1", "Restaurant 2"), items.map { it.nameTextView.text.toString() })
        assertEquals(listOf("1.5 km", "3.0 km"), items.map { it.distanceTextView.text.toString() })
        val icons = items.map { listOf(it.deliveryImageView, it.pickupImageView, it.reservationImageView, it.preserveImageView).map { v -> v.visibility } }
        assertEquals(listOf(listOf(VISIBLE, VISIBLE, GONE, GONE), listOf(GONE, GONE, VISIBLE, VISIBLE)), icons)
    }

    @Test
    fun statusBadgeFollowsFavouriteReviewOpenPreorderClosed() {
        // Restaurant 1 is both favourite and in review, and favourite wins. Restaurant 3 has
        // pickup offered and open. Restaurant 4 has pickup open but not offered, so order later
        // makes it pre-order. Restaurant 5 has nothing open. Restaurant 6 has order later but no
        // open_status row, and still shows closed.
        restaurant(1, "1,1,0,0", "1,1", "review")
        restaurant(2, "1,1,0,0", "1,1", "review")
        restaurant(3, "1,1,0,1", "0,1")
        restaurant(4, "1,0,0,1", "0,1")
        restaurant(5, "1,1,0,0")
        restaurant(6, "1,1,0,1", null)
        db.execSQL("INSERT INTO client VALUES (?,?)", arrayOf(ClientLocalDatabaseMng.FAVORITE, "uid1"))
        val items = start()
        assertEquals(listOf("Favourite", "In review", "Open", "Pre-order", "Closed", "Closed"),
            items.map { (it.restaurantFindViewById(R.id.text_view_restaurant_offline) as TextView).text.toString() })
        // The in-review label follows status alone, so it shows for 1 and 2 even under the
        // favourite badge.
        assertEquals(listOf(VISIBLE, VISIBLE, INVISIBLE, INVISIBLE, INVISIBLE, INVISIBLE), items.map { it.restaurantFindViewById(R.id.text_view_in_review).visibility })
    }

    @Test
    fun teaserLoadsFromCdnOrShowsDefault() {
        val cdn = Files.createTempDirectory("cdn").toFile()
        // Only teaser1 (blue) and teaser3 (red) exist, so restaurant 2 must fall back to
        // tease_default.
        for ((n, color) in listOf(1 to Color.BLUE, 3 to Color.RED)) File(cdn, "teaser$n.png").outputStream().use {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        restaurant(1, "1,1,0,0", cdn = "file://$cdn/")
        restaurant(2, "1,1,0,0", cdn = "file://$cdn/")
        val items = start()
        val teasers = items.map { it.restaurantFindViewById(R.id.layout_big_main) }
        waitUntil { teasers.all { it.background != null } }
        assertEquals(Color.BLUE, pixel(teasers[0].background))
        assertEquals(pixel(context.getDrawable(R.drawable.tease_default)!!), pixel(teasers[1].background))
        restaurant(3, "1,1,0,0", cdn = "file://$cdn/")
        val restaurants = ClientLocalDatabaseMng.getInstance(context, false).getRestaurants()
        // Rebinding to restaurant 3 and then back to 1 must leave blue: the later binding wins
        // over the red load started earlier.
        items[0].setRestaurantData(restaurants[2])
        Thread.sleep(500)
        items[0].setRestaurantData(restaurants[0])
        idle()
        assertEquals(Color.BLUE, pixel(teasers[0].background))
    }

    @Test
    fun tapShowsBlurredBarAfterDelayDimsOthersAndCancelsEarlierTap() {
        restaurant(1, "1,1,1,0")
        restaurant(2, "1,1,1,0")
        var selected = 0
        EventMng.getInstance().addEvent(MyEvent(Event.RESTAURANT_SELECTED, delegate { selected++ }))
        val (first, second) = start()
        // Two quick taps. The second row's bar stays hidden at first and appears only after a
        // delay, and the first tap's reveal and selection event never happen.
        first.performClick()
        second.performClick()
        assertEquals(INVISIBLE, bar(second).visibility)
        waitUntil { bar(second).visibility == VISIBLE }
        Thread.sleep(100)
        idle()
        assertEquals(INVISIBLE, bar(first).visibility)
        assertEquals(1, selected)
        // The selection is stored as restaurant 2.
        assertEquals("uid2", ClientLocalDatabaseMng.getInstance(context, false).getSelectedRestaurant()!!.uid)
        assertEquals(listOf(0.5f, 0f), listOf(first, second).map { it.restaurantFindViewById(R.id.layout_alpha_overlay).alpha })
        val blurred = second.restaurantFindViewById(R.id.image_view_blurred)
        // The blurred backdrop bitmap is made at the backdrop view's own height.
        assertEquals(blurred.height, (blurred.background as BitmapDrawable).bitmap.height)
        first.performClick()
        assertEquals(INVISIBLE, bar(second).visibility)
        // A new tap hides the previous bar at once. Rebinding during the delay must cancel the
        // pending reveal, so 700 ms later the bar is still hidden.
        first.setRestaurantData(first.getRestaurant()!!)
        Thread.sleep(700)
        idle()
        assertEquals(INVISIBLE, bar(first).visibility)
    }

    @Test
    fun blurMixesNeighbouringPixels() {
        val image = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
        // Left half black, right half white: setPixels writes 10 × 10 white pixels starting at x =
        // 10.
        image.setPixels(IntArray(100) { Color.WHITE }, 0, 10, 10, 0, 10, 10)
        val blurred = BlurBuilder.blur(context, image)
        assertTrue(blurred.isMutable)
        assertEquals(listOf(Color.BLACK, Color.WHITE), listOf(blurred.getPixel(0, 5), blurred.getPixel(19, 5)))
        // At (9,5) the window spans x 5..13 and y 1..9. That makes 36 of 81 pixels white, so red
        // is 36 × 255 / 81 = 113.
        assertTrue(Color.red(blurred.getPixel(9, 5)) in 1..254)
    }

    @Test
    fun barTextsNavigateWithSelectedRestaurant() {
        restaurant(1, "1,1,1,0")
        restaurant(2, "1,1,1,0")
        val events = ArrayList<List<Any?>>()
        lateinit var seeMenu: View
        EventMng.getInstance().addEvent(MyEvent(Event.NAVIGATE_TO_RESTAURANT_VIEW, delegate {
            // seeMenu.isEnabled is read inside the delegate, which checks that the menu layout is
            // disabled while the event is dispatched.
            events.add(listOf((it[0] as RestaurantDB).uid, it[1], seeMenu.isEnabled))
        }))
        val item = start()[1]
        seeMenu = item.restaurantFindViewById(R.id.layout_see_menu)
        item.performClick()
        waitUntil { bar(item).visibility == VISIBLE }
        item.seeMenuTextView.performClick()
        item.tableReservationTextView.performClick()
        // See menu sends false and table reservation sends true, both with restaurant 2. The
        // layout is enabled again afterwards.
        assertEquals(listOf(listOf("uid2", false, false), listOf("uid2", true, false)), events)
        assertTrue(seeMenu.isEnabled)
        (item.parent as ViewGroup).removeView(item)
        // Once the row is detached, a click leaves the layout disabled.
        item.tableReservationTextView.performClick()
        assertFalse(seeMenu.isEnabled)
    }
}
