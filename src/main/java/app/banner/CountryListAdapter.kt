/*
 * Binds one row per code, a flag and a name, and reports taps. Whether a code is a province or a
 * country is fixed by the region passed to the constructor, so every row of one adapter resolves
 * the same way. Callers register a tap handler with setOnItemSelected; each bind then routes the
 * row's tap to that handler with the row's position.
 */
package app.banner

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.category.CountryNames
import app.category.RegionFlags
import app.core.AppUtils
import com.bumptech.glide.Glide
import com.selnevik.quizPro.R

/**
 * Rows for the country picker (ProvinceDialog) and the province picker (CountriesDialog): a flag and
 * a name. With a region set the items are that region's province codes ("__" = skip), otherwise
 * country codes; "" is a blank separator row.
 */
class CountryListAdapter(
    private val context: Context,
    private val items: Array<String>,
    private val region: String
) : RecyclerView.Adapter<CountryListAdapter.RowHolder>() {

    /**
     * Stays null until setOnItemSelected runs, and taps before that do nothing.
     */
    private var onItemSelected: ((Int) -> Unit)? = null
    private val countryNames = CountryNames(context)

    fun setOnItemSelected(listener: (Int) -> Unit) {
        onItemSelected = listener
    }

    class RowHolder(view: View) : RecyclerView.ViewHolder(view) {
        val flag = view.findViewById<View>(R.id.imgFlag) as ImageView
        val name = view.findViewById<View>(R.id.txtCountryName) as TextView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.row_country, parent, false)
        return RowHolder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val code = items[position]
        // Any valid region turns every row into a province lookup for that region.
        val provinces = AppUtils.isValidString(region)
        val flagUri = when {
            // An invalid code such as "" gets no flag and an empty name, which makes a blank
            // separator row.
            !AppUtils.isValidString(code) -> null
            provinces -> RegionFlags.INSTANCE.getFlagUri(region, code)
            else -> CountryNames.DefaultFlags.defaultFlagUri(code)
        }
        holder.name.text = when {
            !AppUtils.isValidString(code) -> ""
            provinces -> RegionFlags.INSTANCE.getProvinceName(region, code, true)
            else -> countryNames.getCountryName(code)
        }
        if (flagUri != null) {
            // Recycled holders may come from a blank row made invisible, so visibility is set on
            // every bind.
            holder.flag.visibility = View.VISIBLE
            Glide.with(context).load(flagUri).into(holder.flag)
        } else {
            // INVISIBLE, unlike GONE, keeps the flag's space in the row's layout.
            holder.flag.visibility = View.INVISIBLE
        }
        // The position is read when the row is tapped, not when it is bound, so it follows later
        // shifts in the list.
        holder.itemView.setOnClickListener { onItemSelected?.invoke(holder.bindingAdapterPosition) }
    }
}
