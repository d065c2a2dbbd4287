/*
 * Shows one restaurant as a large list card and animates a blurred action bar in when the card is
 * selected. setRestaurantData fills the cuisine text, the status badge and the in-review label,
 * and loads the teaser background through Glide. It also resets the timer and the blur cache, so a
 * recycled card starts clean. showMenuButton schedules a 500 ms task that stores the selected
 * restaurant, builds the blurred bar background once, slides the bar in and fires
 * RESTAURANT_SELECTED. hideMenuButton cancels that task and hides the bar. Clicking either bar
 * button disables the see-menu layout until a NAVIGATE_TO_RESTAURANT_VIEW event enables it again.
 */
package com.brivolio.avellino.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.brivolio.avellino.BlurBuilder
import com.brivolio.avellino.ClientLocalDatabaseMng
import com.brivolio.avellino.MyDelegate
import com.brivolio.avellino.R
import com.brivolio.avellino.RestaurantStatusList
import com.brivolio.avellino.Utils
import com.brivolio.avellino.events.Event
import com.brivolio.avellino.events.EventMng
import com.brivolio.avellino.events.MyEvent
import com.brivolio.avellino.page.RestaurantListActivity
import com.brivolio.avellino.restaurant.OpenStatusDB
import com.brivolio.avellino.restaurant.RestaurantDB

import java.util.Timer
import java.util.TimerTask

/**
 * Inflates restaurant_big_layout through BaseRestaurantView. The overridden view properties
 * further down look up their view again on every read, while the private fields are looked up once
 * in init.
 */
class RestaurantItemView(context: Context) : BaseRestaurantView(context, R.layout.restaurant_big_layout) {

    private val inReviewTextView: TextView
    override val seeMenuTextView: TextView
        get() = restaurantFindViewById(R.id.text_view_see_menu) as TextView
    override val tableReservationTextView: TextView
        get() = restaurantFindViewById(R.id.text_view_table_reservation) as TextView
    private val mBlurredImageView: ImageView
    /**
     * Null means the blurred bar background still has to be built. showMenuButton fills it on its
     * first successful run and setRestaurantData clears it.
     */
    private var mBlurredImage: Bitmap? = null
    private val mBottomLayout: RelativeLayout
    internal val mLayoutSeeMenu: RelativeLayout
    private val cuisineTextView: TextView
    private val offlineTextView: TextView
    private val rightStatusSeparator: View
    override val nameTextView: TextView
        get() = restaurantFindViewById(R.id.text_view_restaurant_name) as TextView
    override val pickupImageView: ImageView
        get() = restaurantFindViewById(R.id.image_view_pickup) as ImageView
    override val reservationImageView: ImageView
        get() = restaurantFindViewById(R.id.image_view_reservation) as ImageView
    override val preserveImageView: ImageView
        get() = restaurantFindViewById(R.id.image_view_preserve) as ImageView
    override val deliveryImageView: ImageView
        get() = restaurantFindViewById(R.id.image_view_delivery) as ImageView
    private val favImageView: ImageView
    /**
     * A one-entry cache pairing a restaurant id with its loaded teaser drawable. A recycled card
     * that is given the same restaurant again reuses the drawable and does not start a Glide load.
     */
    private var backgroundDrawable: androidx.core.util.Pair<Long, Drawable>? = null
    override val distanceTextView: TextView
        get() = restaurantFindViewById(R.id.text_view_distance) as TextView
    private lateinit var mNavigateToRestaurantView: MyEvent
    private val statusLayout : LinearLayout
    private val layoutMain : RelativeLayout
    /**
     * Non-null from scheduling until hideMenuButton or setRestaurantData clears it. showMenuButton
     * schedules only while this is null, so repeated calls before a hide add no second task.
     */
    private var mTimer: Timer? = null
    /**
     * The click handlers, the delegate and the timer task all cast context to
     * RestaurantListActivity, so the card must be created with that activity or the cast throws
     * ClassCastException.
     */
    init {
        inReviewTextView = restaurantFindViewById(R.id.text_view_in_review) as TextView
        mBlurredImageView = restaurantFindViewById(R.id.image_view_blurred) as ImageView
        mBottomLayout = restaurantFindViewById(R.id.layout_bottom_action) as RelativeLayout
        mLayoutSeeMenu = restaurantFindViewById(R.id.layout_see_menu) as RelativeLayout
        cuisineTextView = restaurantFindViewById(R.id.text_view_cuisine) as TextView
        offlineTextView = restaurantFindViewById(R.id.text_view_restaurant_offline) as TextView
        rightStatusSeparator = restaurantFindViewById(R.id.view_status_right_separator)
        favImageView = restaurantFindViewById(R.id.image_view_favorite_icon) as ImageView
        statusLayout = restaurantFindViewById(R.id.layout_restaurant_status) as LinearLayout
        layoutMain =  restaurantFindViewById(R.id.layout_big_main) as RelativeLayout

        // The see-menu button passes false to goToNextScreen and the table-reservation button
        // passes true. Both disable the same see-menu layout.
        seeMenuTextView.setOnClickListener {
            mLayoutSeeMenu.isEnabled = false
            (context as RestaurantListActivity).goToNextScreen( false)
        }

        tableReservationTextView.setOnClickListener {
            mLayoutSeeMenu.isEnabled = false
            (context as RestaurantListActivity).goToNextScreen(true)
        }


        // The delegate posts the re-enable with runOnUiThread, so the view changes on the UI
        // thread whichever thread fires the event.
        val delegate: MyDelegate = object : MyDelegate() {
            override fun execute(vararg param: Any?) {
                (context as RestaurantListActivity).runOnUiThread { mLayoutSeeMenu.isEnabled = true }
            }
        }
        mNavigateToRestaurantView = MyEvent(Event.NAVIGATE_TO_RESTAURANT_VIEW, delegate)
        // This registers on EventMng for every item view created; the registration is removed
        // while the view is detached from its window.
        EventMng.getInstance().addEvent(mNavigateToRestaurantView)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        EventMng.getInstance().addEvent(mNavigateToRestaurantView)
    }

    override fun onDetachedFromWindow() {
        EventMng.getInstance().removeEvent(mNavigateToRestaurantView)
        super.onDetachedFromWindow()
    }

    /**
     * Cancelling the timer keeps a pending task from showing the bar after it was hidden. Setting
     * the field to null lets the next showMenuButton schedule again.
     */
    override fun hideMenuButton() {
        if (mTimer != null) {
            mTimer!!.cancel()
            mTimer = null
        }

        if (mBottomLayout.visibility == View.VISIBLE) {
            mBottomLayout.visibility = View.INVISIBLE
        }
    }

    /**
     * Does nothing when the card has no restaurant. The task runs on the Timer thread, so the
     * database write happens off the UI thread and only the view work is posted with
     * runOnUiThread.
     */
    override fun showMenuButton() {
        val restaurant = getRestaurant()
        if (restaurant != null) {

            val task: TimerTask = object : TimerTask() {
                override fun run() {
                    ClientLocalDatabaseMng.getInstance(context, false).setSelectedRestaurant(restaurant)
                    (context as RestaurantListActivity).runOnUiThread {
                        // The see-menu text is made visible and enabled here only when the bar is
                        // already visible at the moment the task runs.
                        if (mBottomLayout.visibility == View.VISIBLE) {
                            seeMenuTextView.visibility = View.VISIBLE
                            mLayoutSeeMenu.isEnabled = true
                        }

                        // The blurred bitmap is built once and reused on later selections until
                        // setRestaurantData resets it.
                        if (mBlurredImage == null) {

                            // The screenshot is cropped to its bottom band at the blurred view's
                            // size. For example, a 600 px high screenshot and a 600x120 blurred
                            // view give the rows 480 to 600 across the columns 0 to 600. The
                            // blurred view must already be laid out, because a zero width or
                            // height makes Bitmap.createBitmap throw.
                            val bm = BlurBuilder.getScreenshot(this@RestaurantItemView)
                            if (bm != null) {
                                val croppedBitmap = Bitmap.createBitmap(
                                    bm,
                                    0,
                                    bm.height - mBlurredImageView.height,
                                    mBlurredImageView.width,
                                    mBlurredImageView.height
                                )

                                // The 4 px centre column is copied before blurring. With a width
                                // of 600 it spans x 298 to 302 of the cropped band.
                                val croppedMenuImage = Bitmap.createBitmap(
                                    croppedBitmap,
                                    mBlurredImageView.width / 2 - 2,
                                    0,
                                    4,
                                    mBlurredImageView.height
                                )
                                mBlurredImage = BlurBuilder.blur(context, croppedBitmap)
                                // Paint the unblurred 4px centre strip back over the blurred image
                                if (getHasTableReservation() == getHasPickupOrDelivery()) {
                                    val canvas = Canvas(mBlurredImage!!)
                                    val srcRect = Rect(0, 0, croppedMenuImage.width, croppedMenuImage.height)
                                    val destRect = Rect(
                                        mBlurredImage!!.width / 2 - 2,
                                        0,
                                        mBlurredImage!!.width / 2 + 2,
                                        mBlurredImage!!.height
                                    )
                                    canvas.drawBitmap(croppedMenuImage, srcRect, destRect, null)
                                }

                                mBlurredImageView.background =
                                    BitmapDrawable(context.resources, mBlurredImage)
                            }
                        }

                        // When no screenshot was available, mBlurredImage stays null, so the bar
                        // is not animated in and RESTAURANT_SELECTED is not fired. The timer stays
                        // set, so a later showMenuButton will not retry until the card is hidden
                        // or rebound.
                        if (mBlurredImage != null) {
                            val animation = AnimationUtils.loadAnimation(context, R.anim.in_from_below)
                            animation.duration = 250
                            mBottomLayout.startAnimation(animation)
                            mBottomLayout.visibility = View.VISIBLE
                            EventMng.getInstance().fireEvent(Event.RESTAURANT_SELECTED)
                        }
                    }
                }
            }

            // The task runs once, 500 ms after scheduling.
            if (mTimer == null) {
                mTimer = Timer()
                mTimer!!.schedule(task, 500)
            }
        }
    }

    override fun setRestaurantData(restaurantDB: RestaurantDB) {
        super.setRestaurantData(restaurantDB)
        // A task already scheduled for the previous restaurant is cancelled.
        mTimer?.cancel()
        // Clearing both fields lets the next selection schedule a fresh task and build a blur for
        // the new restaurant.
        mTimer = null
        mBlurredImage = null
        this.cuisineTextView.text = restaurantDB.cuisines
        this.inReviewTextView.text = getResourceManager().getString(R.string.screen_restaurant_page_review, "screen_restaurant_page_review")

        // A restaurant without a status entry falls through to the closed badge at the end of this
        // method.
        val restaurantStatus: OpenStatusDB? =
            RestaurantStatusList.getInstance(context).getRestaurantStatus(restaurantDB.id)

        if (restaurantStatus != null) {
            val isOpen: Boolean =
                restaurantStatus.isOpen(restaurantDB.hasDelivery, restaurantDB.hasPickup)

            favImageView.visibility = View.GONE
            rightStatusSeparator.visibility = View.VISIBLE


            val fav =
                ClientLocalDatabaseMng.getInstance(getContext(), false).getFavoriteRestaurant()
            // The favorite check is false when no favorite is stored, and true only when the
            // stored uid matches this restaurant's uid.
            val favorite: Boolean =
                fav != null && fav.uid.contentEquals(restaurantDB.uid)


            // The separator, the favorite icon and the text colour are reset before branching
            // because the card is reused across restaurants. The favorite branch and the review
            // branch change them.
            rightStatusSeparator.visibility = View.VISIBLE
            favImageView.visibility = View.GONE
            offlineTextView.setTextColor(Color.WHITE)
            // The first matching case wins, in this order: favorite, in review (outside WLA),
            // open, order later, closed. For example, a favorite restaurant that is closed still
            // shows the favorite badge.
            if (favorite) {
                rightStatusSeparator.visibility = View.GONE
                favImageView.visibility = View.VISIBLE
                offlineTextView.text = getResourceManager().getString(R.string.screen_restaurant_page_favorite, "screen_restaurant_page_favorite")
                statusLayout.setBackgroundResource(R.drawable.status_shape_favorite)
            } else if (restaurantDB.isInReview() && !Utils.isWLA(getContext())) {
                statusLayout.setBackgroundResource(R.drawable.status_shape_review_red)
                offlineTextView.text = getResourceManager().getString(R.string.screen_restaurant_page_review, "screen_restaurant_page_review")
                offlineTextView.setTextColor(
                    getResources().getColor(
                        R.color.status_red,
                        getContext().theme
                    )
                )
            } else if (isOpen) {
                offlineTextView.text = getResourceManager().getString(R.string.screen_restaurant_page_open, "screen_restaurant_page_open")
                statusLayout.setBackgroundResource(R.drawable.status_shape_green)
            } else if (restaurantDB.hasOrderLater) {
                statusLayout.setBackgroundResource(R.drawable.status_shape_yellow)
                offlineTextView.text = getResourceManager().getString(R.string.screen_restaurant_page_preorder, "screen_restaurant_page_preorder")
            } else {
                statusLayout.setBackgroundResource(R.drawable.button_shape_red)
                offlineTextView.text = getResourceManager().getString(R.string.screen_restaurant_page_closed, "screen_restaurant_page_closed")
            }
        } else {
            statusLayout.setBackgroundResource(R.drawable.button_shape_red)
            offlineTextView.text = getResourceManager().getString(R.string.screen_restaurant_page_closed, "screen_restaurant_page_closed")
        }

        // This uses the same in-review condition as the badge but is checked even when there is no
        // status entry.
        if (restaurantDB.isInReview() && !Utils.isWLA(getContext()))
            inReviewTextView.visibility = View.VISIBLE
        else
            inReviewTextView.visibility = View.INVISIBLE

        // The cached drawable is reused only when its id equals this restaurant's id. Any other id
        // starts a new Glide load.
        if (backgroundDrawable != null && backgroundDrawable!!.first != null && backgroundDrawable!!.first == restaurantDB.id) {
            layoutMain.background = backgroundDrawable!!.second

        } else {
            val target: CustomTarget<Drawable?> = object : CustomTarget<Drawable?>() {
                override fun onResourceReady(
                    resource: Drawable,
                    transition: Transition<in Drawable?>?
                ) {
                    // Only the most recent successful load is cached, keyed by the restaurant id
                    // that this load was started for, while the view still shows that restaurant.
                    if (getRestaurant()?.id != restaurantDB.id) return
                    backgroundDrawable =
                        androidx.core.util.Pair(restaurantDB.id, resource)
                    layoutMain.background = resource
                }

                // On failure for the shown restaurant or on clear, the default teaser background is
                // shown, and the cache is left as it was.
                override fun onLoadFailed(errorDrawable: Drawable?) {
                    if (getRestaurant()?.id != restaurantDB.id) return
                    layoutMain.setBackgroundResource(R.drawable.tease_default)
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                    layoutMain.setBackgroundResource(R.drawable.tease_default)
                }
            }

            // The URL is the restaurant's cdn prefix joined to its native_teaser picture entry.
            // DiskCacheStrategy.AUTOMATIC leaves the choice of what to keep on disk to Glide.
            Glide.with(this)
                .load(
                    restaurantDB.cdn +
                            (restaurantDB.getPicturesUrlHash(
                                getContext()
                            ).get("native_teaser") as String?)
                )
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).into(target)

        }
    }

    /**
     * Sets the alpha of the overlay layer only. View alpha runs from 0 (transparent) to 1
     * (opaque).
     */
    fun setOverlayAlpha(alpha: Float) {
        restaurantFindViewById(R.id.layout_alpha_overlay).alpha = alpha
    }
}
