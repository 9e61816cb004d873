/*
 * Stacks a bold heading, a smaller subheading, a bordered 100dp text box and a row of cancel and
 * send buttons in one vertical LinearLayout. DensityHelper turns the dp and sp figures into
 * pixels, while the box's corner radius and stroke width are given in raw pixels. The EditText is
 * kept in a local so the send handler reads its contents only at the moment of the click.
 */
package app.feedback

import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import mirotia.almasvpn.vpn.R
import androidx.fragment.app.Fragment
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel

/**
 * Builds the written-feedback step. Send passes the typed text through listener with a rating of
 * 0, and cancel dismisses. A step that the system restores has no listener, and its sheet closes.
 */
class TextInputFragment(private val listener: FeedbackSheet.FeedbackListener? = null) : Fragment() {
    /**
     * Every call builds a fresh tree and never reads savedInstanceState; the box has no id, so
     * typed text is not carried into a rebuilt view.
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
                ContextCompat.getColor(requireContext(), R.color.surface)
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

            gravity = Gravity.CENTER
        }

        rootLayout.addView(TextView(requireContext()).apply {
            text = context.getString(R.string.bottom_sheet_get_feedback_tv)
            setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.on_surface_variant
                )
            )
            setTypeface(Typeface.DEFAULT_BOLD)
            // Double scaling as in the rating step: at scaledDensity 2.5, 8 becomes 20 here, and
            // setTextSize turns that sp value into 50 pixels.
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
            text = context.getString(R.string.bottom_sheet_share_your_feedback_tv)
            setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.on_surface_variant
                )
            )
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

        // The height is fixed at 100dp, which is 200 pixels at density 2, whatever the amount of
        // text.
        val editText = EditText(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                density.toPx(100)
            ).apply {
                // Margins work here because the params are LinearLayout's own type, which the
                // column keeps when the box is added.
                setMargins(density.toPx(5), density.toPx(5), density.toPx(5), density.toPx(5))
            }
            // Centers the text and the hint both across and down within the 100dp box.
            setGravity(Gravity.CENTER)

            setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.on_surface_variant
                )
            )
            setHint("Enter text here")
            // Corner radius 10 and, below, stroke width 4 are raw pixels not passed through
            // DensityHelper, so they look smaller on denser screens.
            val shapeModel =
                ShapeAppearanceModel().toBuilder().setAllCorners(0, 10f /* Taille du rayon */)
                    .build()
            // A MaterialShapeDrawable background replaces the EditText's default one, so the
            // border, fill and corners all come from this object.
            val border = MaterialShapeDrawable(shapeModel)
            border.setFillColor(
                ContextCompat.getColorStateList(requireContext(), R.color.surface)
            )


            setHintTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.outline_variant
                )
            )

            border.setStroke(
                4f, // Épaisseur du trait (en pixels)
                ContextCompat.getColor(
                    requireContext(),
                    R.color.outline_variant
                )
            )

            // Appliquer la bordure à l'EditText
            setBackground(border)
        }

        // Ajouter l'EditText au layout
        rootLayout.addView(editText)


        val buttonRow = LinearLayout(requireContext()).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            gravity = Gravity.CENTER
        }

        // This is the same local button factory as in the rating step: weight decides each
        // button's share of the width, and the margins end at 5dp all round after the later
        // setLayoutParams.
        fun createButton(weight: Float) = Button(requireContext()).apply {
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
            // If this drawable carries its own padding, it takes the place of the 5dp padding set
            // above.
            setBackgroundResource(R.drawable.drawable_btn_selec_2)
            setLayoutParams((layoutParams as LinearLayout.LayoutParams).apply { setMargins(density.toPx(5), density.toPx(5), density.toPx(5), density.toPx(5)) })
        }

        val cancelButton = createButton(1.0f).apply {
            text = context.getString(R.string.global_btn_text_cancel)
        }
        // Weight 2 against cancel's 1 gives send two thirds of the row's width left after margins.
        val sendButton = createButton(2.0f).apply {
            text = context.getString(R.string.global_btn_text_send_feedback)
        }


        sendButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Reads the box when tapped and sends rating 0 with that text; if nothing was
                // typed, the text is an empty string, which is passed on unchanged.
                listener?.onSubmit(0, editText.getText().toString())
            }
        })


        cancelButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Defers to the listener; with no listener this tap, like send, has no effect.
                listener?.onDismiss()
            }
        })


        // Cancel is added first, so it sits at the start of the row and send at the end.
        buttonRow.addView(cancelButton)
        buttonRow.addView(sendButton)

        // Ajouter le LinearLayout au layout principal
        rootLayout.addView(buttonRow)

        // The view is returned without attaching it to container, leaving the fragment manager to
        // place it.
        return rootLayout
    }
}
