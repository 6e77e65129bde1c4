/*
 * A card that shows one BloomSystem as either its image or its name and passes taps to a listener
 * supplied by the adapter. The listener is stored separately and read only when the card is
 * clicked, so it can be set before or after bind.
 */
package admin.sharedbikes.bloom.view

import admin.sharedbikes.bloom.R
import admin.sharedbikes.bloom.adapters.SystemAdapter
import admin.sharedbikes.bloom.api.user.BloomSystem
import android.content.Context
import android.graphics.Color
import android.support.v7.widget.CardView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import kotlinx.android.synthetic.main.view_item_system.view.*

class SystemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : CardView(context, attrs, defStyleAttr){

    private var listener: SystemAdapter.OnClickSystemItemListener? = null
    init {
        LayoutInflater.from(context).inflate(R.layout.view_item_system, this)
        this.setBackgroundColor(Color.TRANSPARENT)
    }

    fun setOnClickListener(listener: SystemAdapter.OnClickSystemItemListener){
        this.listener = listener
    }

    fun bind(system: BloomSystem){
        // A null systemImage hides the name and leaves the image view visible with no URI set. An
        // empty string shows the name and hides the image.
        this.systemName.visibility = if (system.systemImage?.isEmpty() == true) View.VISIBLE else View.GONE
        this.systemImage.visibility = if (system.systemImage?.isNotEmpty() != false) View.VISIBLE else View.GONE

        this.systemName.text = system.name

        if (!system.systemImage.isNullOrEmpty()) this.systemImage.setImageURI(system.systemImage)
        // Each bind replaces the click handler with one bound to this system. A tap does nothing
        // while no listener is set.
        this.setOnClickListener{
            if (this.listener != null){
                this.listener!!.onClickSystem(system)
            }
        }
    }
}
