/*
 * Robolectric tests of the basket, all run against the shared backend stub. One test follows the
 * whole flow from a provider's menu to an order saved on the stub. Others cover closing a changed
 * order basket, picking accessories, Basket's counting rules and BasketProductAdapter's section
 * grouping. open logs in and starts MainActivity. click and press find rows or buttons by their
 * text, and waitFor polls while idling the main looper, so results posted by background work get a
 * chance to reach the views.
 */
package app.basket

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import app.basket.products.Basket
import app.basket.products.BasketProductAdapter
import app.communitydetail.CommunityDetailFragment
import com.dorsatix.android.App
import com.dorsatix.android.data.crabapi.products.Product
import com.dorsatix.android.data.crabapi.products.ProductSection
import com.dorsatix.android.data.localstorage.IPrefs
import com.dorsatix.android.district.R
import com.dorsatix.android.layers.main.MainActivity
import com.dorsatix.android.router.AnalyticsRouter
import com.dorsatix.android.router.Screen
import com.dorsatix.backend.BackendStub
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.kodein.di.direct
import org.kodein.di.generic.instance
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BasketScreenTest {
    /**
     * The stub is shared by every test. The tests here keep to their own ids (provider2 with
     * order1, provider3) when they use Basket.get.
     */
    private val backend = BackendStub.shared
    private lateinit var activity: MainActivity

    /**
     * Returns a Product for direct Basket use and also stores a matching record on the stub. Every
     * stored record lists sauce as an accessory, which pickedAccessoriesGoIntoTheBasket relies on.
     * From basketCountingRules, the eighth argument is the promo price, the ninth is fixed, the
     * tenth allows accessories and the eleventh marks the product as weighted.
     */
    private fun product(id: String, price: Float, weighted: Boolean = false, accessories: Boolean = false) =
        Product(id, id, null, null, "s1", "RUB", price, null, true, accessories, weighted, null, false)
            .also { backend.put("products", """{"id": "$id", "title": "$id", "price": $price, "accessory_ids": ["sauce"]}""") }

    private fun <T> waitFor(value: () -> T?): T {
        // Up to 50 tries at 100 ms each, about 5 s. Each try idles the main looper before
        // checking, and the first non-null value is returned.
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); value()?.let { return it }; Thread.sleep(100) }
        error("timed out")
    }

    private fun open(screen: Screen?, intent: Intent? = null) {
        // The token is set before the activity is built, so the activity starts logged in as u1.
        App.kodein.direct.instance<IPrefs>().ACCESS_TOKEN = backend.login("u1")
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        screen?.let { App.kodein.direct.instance<AnalyticsRouter>().navigateTo(it) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun click(id: String, button: Int, list: Int = R.id.basketRecycler) {
        // Product ids double as titles, both in product() and in the stub records, so a row is
        // found by its product_title text.
        waitFor { activity.findViewById<RecyclerView>(list)?.children?.firstOrNull { it.findViewById<TextView>(R.id.product_title)?.text == id } }
            .findViewById<View>(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Presses the basket's footer button with the text [button]. */
    private fun press(button: Int) {
        // Searches the children of every basket row; single fails when no button, or more than
        // one, has that text.
        activity.findViewById<RecyclerView>(R.id.basketRecycler).children.flatMap { (it as? ViewGroup)?.children.orEmpty() }
            .single { (it as? Button)?.text == activity.getString(button) }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun basketFilledFromTheMenuChangesAndIsSentToTheProvidersBasketService() {
        backend.put("services", """{"id": "deliBasket", "provider_id": "deli", "type": "basket"}""")
        backend.put("product_sections", """{"id": "s1", "provider_id": "deli", "title": "Food"}""")
        // cheese is stored as weighted and tea is not.
        for ((id, price) in listOf("tea" to 100, "cheese" to 300)) backend.put("products", """{"id": "$id", "title": "$id", "price": $price,
            "provider_id": "deli", "section_id": "s1", "currency_short_title": "RUB", "weighted": ${id == "cheese"}}""")
        val provider = backend.put("communities", """{"title": "Deli", "type": {"code": "provider"}, "provider": {"id": "deli", "title": "Deli", "products_count": 2}}""")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The screen is opened through a COMMUNITY intent carrying the id the stub gave the
        // provider community.
        open(null, Intent(MainActivity.Action.COMMUNITY.name).putExtra(MainActivity.COMMUNITY_ID_EXTRA, provider.get("id").asString))
        waitFor { activity.findViewById<TabLayout>(R.id.tabs_layout)?.getTabAt(0)?.takeIf { it.text == "Menu" } }.select()
        click("tea", R.id.content, R.id.recycler)
        for (id in listOf("tea", "cheese")) {
            press(R.string.add_position_to_basket)
            click(id, R.id.content, R.id.recycler)
        }
        // 230 is two teas at 100 plus 0.1 kg of cheese at 300, and the count is 3.
        assertEquals(listOf("3 items", "230 RUB"), listOf(text(R.id.itemsCountText), text(R.id.totalText)))
        click("tea", R.id.product_add_btn)
        assertEquals("4 items", text(R.id.itemsCountText))
        click("tea", R.id.product_remove_btn)
        click("cheese", R.id.product_add_btn)
        val popup = shadowOf(activity.application).latestPopupWindow.contentView
        // The weight popup replaces the cheese quantity with 1.5, so the total becomes 2 × 100 +
        // 1.5 × 300 = 650.
        popup.findViewById<TextView>(R.id.weightInput).text = "1.5"
        popup.findViewById<View>(R.id.weightSaveButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("650 RUB", text(R.id.totalText))

        press(R.string.update_basket_save_changes_btn)
        // The order is matched by the provider's basket service id. Its products map holds each
        // quantity: 2 teas after one add and one remove, and 1.5 kg of cheese.
        val order = waitFor { backend.all("orders").firstOrNull { it.get("service_id")?.asString == "deliBasket" } }.getAsJsonObject("products")
        assertEquals(listOf(2f, 1.5f), listOf(order.get("tea").asFloat, order.get("cheese").asFloat))
        // After saving, the app returns to the community screen.
        waitFor { activity.supportFragmentManager.findFragmentById(R.id.activity_content_layout) as? CommunityDetailFragment }
    }

    @Test
    fun closingChangedOrderBasketAsksAndSaves() {
        backend.put("orders", """{"id": "order1", "user_id": "u1"}""")
        Basket.get("provider2").add(product("bread", 50f))
        // Opening the basket with an order id makes closing it ask before saving the change.
        open(BasketScreen("provider2", "order1"))
        click("bread", R.id.product_add_btn)
        activity.findViewById<View>(R.id.closeButton).performClick()
        // button1 is the dialog's positive button; pressing it saves bread with quantity 2 into
        // order1.
        ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.button1).performClick()
        assertEquals(2f, waitFor { backend.get("orders", "order1")!!.getAsJsonObject("products") }.get("bread").asFloat)
    }

    @Test
    fun pickedAccessoriesGoIntoTheBasket() {
        product("sauce", 20f)
        Basket.get("provider3").add(product("pizza", 500f, accessories = true))
        open(BasketScreen("provider3"))
        click("pizza", R.id.product_edit_btn)
        waitFor { activity.findViewById<ViewGroup>(R.id.accessoriesList)?.getChildAt(0) }.performClick()
        activity.findViewById<View>(R.id.accessoriesDoneButton).performClick()
        waitFor { activity.findViewById<View>(R.id.totalText) }
        // 500 for the pizza plus 20 for the sauce picked from its accessories list.
        assertEquals("520 RUB", text(R.id.totalText))
    }

    @Test
    fun basketCountingRules() {
        val basket = Basket()
        val cheese = product("cheese", 300f, weighted = true)
        val pizza = Product("pizza", "pizza", null, null, "s1", "RUB", 500f, 400f, false, true, false, null, false)
        // Each product is added twice. The first pizza entry then gets a sauce, and one cheese
        // step is removed again.
        repeat(2) { basket.add(cheese); basket.add(pizza) }
        basket.setAccessories(basket.getEntries("pizza")[0].getKey(), listOf(product("sauce", 20f)))
        basket.remove(cheese)
        val texts = listOf(basket.getCountText(cheese), basket.getCountText(pizza), "${basket.count()}", "${basket.getTotalText()}")
        // From the expected values: pizza shows 2 × 400 promo + 20 sauce = 820, cheese 0.1 kg ×
        // 300 = 30, giving 850. The label says "from" because pizza is not fixed, and the count is
        // 2 pizzas plus 1 cheese.
        assertEquals(listOf("0.1 kg", "2", "3", "from 850 RUB"), texts)
        // Removing one pizza leaves the entry that carries the sauce, and removing the last cheese
        // step drops cheese from the products.
        basket.remove(pizza)
        basket.remove(cheese)
        assertEquals(listOf(pizza), basket.getProducts())
        assertEquals(1, basket.getEntries("pizza").single().accessories.size)
    }

    @Test
    fun buildItemsGroupsUnderRootSections() {
        val sections = listOf(
            ProductSection("a", null, "A"), ProductSection("b", "a", "B"), ProductSection("c", "b", "C"),
            ProductSection("d", null, "D"), ProductSection("e", null, "E")
        )
        val products = listOf("a", "c", "e", "x").map { Product("p$it", "", null, null, it, null, 1f, null, true, false, false, null, false) }
        // The expected order: root A yields the plain header "A / B" and the header marked by
        // isSectionHeader ("!"), then pa, then "A / B / C" with pc. Roots D and E get marked
        // headers even though D has no products. px is dropped because its section x is unknown.
        assertEquals(
            listOf("A / B", "A!", "pa", "A / B / C", "pc", "D!", "E!", "pe"),
            BasketProductAdapter.buildItems(sections, products).map { if (it.isHeader) it.header + (if (it.isSectionHeader()) "!" else "") else it.t.id }
        )
    }
}
