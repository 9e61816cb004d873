/*
 * Stacks an icon, a bold title, a formatted subtitle, a five-star RatingBar and a two-button row
 * in one vertical LinearLayout, with DensityHelper sizing the paddings, the margins and both
 * headings. The star count lives in a local var that the bar's listener writes and the send
 * handler reads, and that var is the only state they share. Both buttons come from one local
 * factory and differ only in weight and label.
 */
package app.feedback

import android.graphics.Typeface
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import mirotia.almasvpn.vpn.R
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment

/**
 * Builds the rating step in code. The send button reports the star count through listener, and the
 * later button dismisses. A step that the system restores has no listener, and its sheet closes.
 */
class RatingFragment(private val listener: FeedbackSheet.FeedbackListener? = null) : Fragment() {
    /**
     * savedInstanceState is never read, so a rebuilt view shows the default star again rather than
     * the user's earlier pick.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val density = DensityHelper(requireContext())
        // Créer le layout racine
        val rootLayout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL

            // Couleur de fond

            setBackgroundColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.rating_background
                )
            )

            setLayoutParams(
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
            setPadding(
                density.toPx(16),
                density.toPx(16),
                density.toPx(16),
                density.toPx(16)
            )


            // Centers each child horizontally, which keeps the fixed 70dp image and the wrapped
            // RatingBar in the middle of the full-width column.
            gravity = Gravity.CENTER
        }

        // Ajouter une image
        rootLayout.addView(ImageView(requireContext()).apply {
            setLayoutParams(
                ViewGroup.LayoutParams(
                    density.toPx(70),
                    density.toPx(70)
                )
            ) // Taille de l'image
            setImageResource(R.drawable.img_xish)
        })

        // Ajouter un TextView
        rootLayout.addView(TextView(requireContext()).apply {
            text = context.getString(R.string.bottom_sheet_name_option_rating_tv)
            setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.on_surface_variant
                )
            )
            setTypeface(Typeface.DEFAULT_BOLD)
            // setTextSize reads a bare float as sp, so the value from toSp is scaled again: at
            // scaledDensity 3, 8 becomes 24 here and 72 pixels on screen.
            setTextSize(
                density.toSp(8)
            )
            setGravity(Gravity.CENTER)
            setPadding(
                density.toPx(5),
                density.toPx(5),
                density.toPx(5),
                density.toPx(5)
            )
        })

        // Ajouter un TextView
        rootLayout.addView(TextView(requireContext()).apply {
            text =
                context.getString(
                    R.string.bottom_sheet_name_feedback_send_send,
                    context.getString(R.string.app_name)
                )
            setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.on_surface_variant
                )
            )
            // This size is scaled twice, like the title: at scaledDensity 2, 6 becomes 12 here and
            // 24 pixels when drawn.
            setTextSize(
                density.toSp(6)
            )

            setGravity(Gravity.CENTER)
            setPadding(
                density.toPx(5),
                density.toPx(5),
                density.toPx(5),
                density.toPx(5)
            )
        })

        // Holds the whole-star count last reported by the bar's listener; it starts at 0, and only
        // rating changes made after the listener is attached update it.
        var note = 0

        rootLayout.addView(RatingBar(requireContext()).apply {
            numStars = 5
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // With one-star steps every reported rating is whole, so toInt() below drops nothing:
            // 3.0 becomes 3.
            stepSize = 1.0f // Arrondi automatique
            (this.progressDrawable as LayerDrawable).apply {
                // Tints the bar's layers in place; the cast and the three getDrawable calls need
                // the theme's progress drawable to be a LayerDrawable with at least three layers.
                DrawableCompat.setTint(
                    getDrawable(0), // Layer 0 (Fond)
                    ContextCompat.getColor(requireContext(), R.color.rating_star_empty) // Couleur de fond
                )
                // Layers 1 and 2 get the same color, so secondary progress cannot be told apart
                // from the chosen stars.
                DrawableCompat.setTint(
                    getDrawable(1), // Layer 1 (Secondary progress)
                    ContextCompat.getColor(requireContext(), R.color.secondary) // Couleur sélectionnée
                )
                DrawableCompat.setTint(
                    getDrawable(2), // Layer 2 (Progress actuel)
                    ContextCompat.getColor(requireContext(), R.color.secondary) // Couleur sélectionnée
                )
            }
            // This is set before the listener is attached, so the initial single star is drawn but
            // never copied into note.
            rating = 1f
            // Écoute des changements de note
            setOnRatingBarChangeListener { _, rating, _ ->
                note = rating.toInt()
            }
        })

        val buttonRow = LinearLayout(requireContext()).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            gravity = Gravity.CENTER
        }

        fun createButton(weight: Float) = Button(requireContext()).apply {
            // Zero width plus a weight splits the row's leftover width by ratio: weights 1 and 2
            // turn a 300px remainder into 100px and 200px.
            layoutParams = LinearLayout.LayoutParams(
                0,  // 0 pour que `weight` fonctionne correctement
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                this.weight = weight  // Définit le poids
                setMargins(
                    0,  // Marge gauche
                    density.toPx(5),  // Marge haute en pixels
                    0,  // Marge droite
                    density.toPx(5)   // Marge basse en pixels
                )
            }
            setPadding(
                density.toPx(5),
                density.toPx(5),
                density.toPx(5),
                density.toPx(5)
            )
            setTextColor(
                ContextCompat.getColor(
                    requireContext(), R.color.secondary
                )
            )

            // Définir la taille du texte en sp (15sp)
            textSize = 15F

            // Définir le style du texte en gras
            setTypeface(null, Typeface.BOLD)
            // If this drawable defines padding, setting it as the background replaces the 5dp
            // padding applied above.
            setBackgroundResource(R.drawable.drawable_btn_selec_2)
            // Writes 5dp margins on all four sides into the same params object, replacing the zero
            // left and right margins set earlier, then reapplies it.
            setLayoutParams((layoutParams as LinearLayout.LayoutParams).apply { setMargins(density.toPx(5), density.toPx(5), density.toPx(5), density.toPx(5)) })
        }

        val laterButton = createButton(1.0f).apply {
            text = context.getString(R.string.global_btn_text_later)
        }
        val sendButton = createButton(2.0f).apply {
            text = context.getString(R.string.global_btn_text_send)
        }

        sendButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Passes the stored count with null text; when listener is null the tap does
                // nothing, and nothing here closes the step.
                listener?.onSubmit(note, null)
            }
        })

        laterButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                listener?.onDismiss()
            }
        })

        buttonRow.addView(laterButton)
        buttonRow.addView(sendButton)

        // Ajouter le LinearLayout au layout principal
        rootLayout.addView(buttonRow)

        return rootLayout
    }
}
