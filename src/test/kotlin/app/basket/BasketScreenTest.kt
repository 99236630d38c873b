package app.basket

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import app.basket.products.Basket
import com.dorsatix.android.App
import com.dorsatix.android.data.crabapi.products.Product
import com.dorsatix.android.data.localstorage.IPrefs
import com.dorsatix.android.district.R
import com.dorsatix.android.layers.main.MainActivity
import com.dorsatix.android.router.AnalyticsRouter
import com.dorsatix.android.router.Screen
import com.dorsatix.backend.BackendStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.kodein.di.direct
import org.kodein.di.generic.instance
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BasketScreenTest {
    private val backend = BackendStub.shared
    private lateinit var activity: MainActivity

    @Before
    fun logIn() {
        App.kodein.direct.instance<IPrefs>().ACCESS_TOKEN = backend.login("u1")
    }

    private fun product(id: String, price: Float, weighted: Boolean = false, accessories: Boolean = false) =
        Product(id, "Product $id", null, null, "s1", "RUB", price, null, true, accessories, weighted, null, false)
            .also { backend.put("products", """{"id": "$id", "title": "Product $id", "price": $price, "accessory_ids": ["sauce"]}""") }

    private fun waitFor(condition: () -> Boolean) {
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(100)
        }
        fail("timed out")
    }

    private fun open(screen: Screen) {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        App.kodein.direct.instance<AnalyticsRouter>().navigateTo(screen)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun rows() = activity.findViewById<RecyclerView>(R.id.basketRecycler).children.toList()

    private fun row(id: String) = rows().first { it.findViewById<TextView>(R.id.product_title)?.text == "Product $id" }

    private fun click(id: String, button: Int) {
        row(id).findViewById<View>(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    @Test
    fun basketShowsItsProductsChangesAndSavesAsAnOrder() {
        val key = "provider1"
        backend.put("services", """{"id": "$key", "owner_id": "u2"}""")
        val tea = product("tea", 100f)
        val cheese = product("cheese", 300f, weighted = true)
        Basket.get(key).apply { add(tea); add(tea); add(cheese) }
        open(object : Screen() {
            override fun createFragment() = BasketFragment().apply {
                arguments = bundleOf("BASKET_KEY_EXTRA" to key, "FIELD_ID_EXTRA" to "field1")
                mPresenter = BasketPresenter(key)
            }
        })
        assertEquals("3 items", text(activity.window.decorView, R.id.itemsCountText))
        assertEquals("230 RUB", text(activity.window.decorView, R.id.totalText))

        click("tea", R.id.product_add_btn)
        assertEquals("3", text(row("tea"), R.id.product_count_badge))
        assertEquals("4 items", text(activity.window.decorView, R.id.itemsCountText))
        click("tea", R.id.product_remove_btn)
        assertEquals("2", text(row("tea"), R.id.product_count_badge))

        click("cheese", R.id.product_add_btn)
        val popup = shadowOf(activity.application).latestPopupWindow
        assertTrue(popup.isShowing)
        popup.contentView.findViewById<TextView>(R.id.weightInput).text = "1.5"
        popup.contentView.findViewById<View>(R.id.weightSaveButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("1.5 kg", text(row("cheese"), R.id.product_count_badge))
        assertEquals("650 RUB", text(activity.window.decorView, R.id.totalText))

        val save = activity.getString(R.string.update_basket_save_changes_btn)
        rows().filterIsInstance<ViewGroup>().flatMap { it.children.toList() }.single { (it as? Button)?.text == save }.performClick()
        waitFor { backend.all("orders").any { it.get("service_id")?.asString == key } }
        val order = backend.all("orders").single { it.get("service_id")?.asString == key }.getAsJsonObject("products")
        assertEquals(2f, order.get("tea").asFloat)
        assertEquals(1.5f, order.get("cheese").asFloat)
        waitFor { activity.supportFragmentManager.findFragmentById(R.id.activity_content_layout) !is BasketFragment }
    }

    @Test
    fun closingAChangedOrderBasketAsksAndUpdatesTheOrder() {
        val key = "provider2"
        backend.put("orders", """{"id": "order1", "user_id": "u1", "status": {"code": "NEW"}}""")
        Basket.get(key).add(product("bread", 50f))
        open(BasketScreen(key, "order1"))
        click("bread", R.id.product_add_btn)

        activity.findViewById<View>(R.id.closeButton).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { backend.get("orders", "order1")!!.has("products") }
        assertEquals(2f, backend.get("orders", "order1")!!.getAsJsonObject("products").get("bread").asFloat)
    }

    @Test
    fun editingAProductWithAccessoriesPutsThePickedOnesInTheBasket() {
        val key = "provider3"
        product("sauce", 20f)
        Basket.get(key).add(product("pizza", 500f, accessories = true))
        open(BasketScreen(key))
        click("pizza", R.id.product_edit_btn)

        waitFor { activity.findViewById<ViewGroup>(R.id.accessoriesList)?.childCount == 1 }
        activity.findViewById<ViewGroup>(R.id.accessoriesList).getChildAt(0).performClick()
        activity.findViewById<View>(R.id.accessoriesDoneButton).performClick()
        waitFor { activity.findViewById<View>(R.id.totalText) != null }
        assertEquals("520 RUB", text(activity.window.decorView, R.id.totalText))
    }
}
