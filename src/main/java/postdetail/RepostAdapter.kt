/*
 * A BaseQuickAdapter that binds each RepostTarget to a repost_entry_line row. Each row shows the
 * target's name and a circular logo image.
 */
package postdetail

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dorsatix.android.App
import com.dorsatix.android.data.crabapi.photo.IPhotoApi
import com.dorsatix.android.district.R
import de.hdodenhof.circleimageview.CircleImageView
import org.kodein.di.generic.instance
import utils.loadUrl

class RepostAdapter(data: MutableList<RepostTarget>) :
    BaseQuickAdapter<RepostTarget, BaseViewHolder>(R.layout.repost_entry_line, data) {

    /**
     * Resolved lazily from Kodein on first access, during the first bind.
     */
    private val photoApi: IPhotoApi by App.kodein.instance()

    override fun convert(helper: BaseViewHolder, item: RepostTarget) {
        // With an imageId, the logo is loaded from the photo API link. Without one, a placeholder
        // is chosen by kind: ic_place_ph for communities and ic_user_avatar_ph for the user's
        // wall. For example, a community whose logoId is null shows ic_place_ph.
        if (item.imageId != null)
            Glide.with(helper.itemView.findViewById<CircleImageView>(R.id.logo))
                .loadUrl(photoApi.getImageLink(item.imageId))
                .into(helper.itemView.findViewById<CircleImageView>(R.id.logo))
        else {
            if (item.isCommunity) {
                Glide.with(helper.itemView.findViewById<CircleImageView>(R.id.logo))
                    .load(R.drawable.ic_place_ph)
                    .into(helper.itemView.findViewById<CircleImageView>(R.id.logo))
            } else {
                Glide.with(helper.itemView.findViewById<CircleImageView>(R.id.logo))
                    .load(R.drawable.ic_user_avatar_ph)
                    .into(helper.itemView.findViewById<CircleImageView>(R.id.logo))
            }
        }
        helper.setText(R.id.title, item.name)
    }


}
