/*
 * Gives typed access to the shimmer_loading layout, a ConstraintLayout root with twenty-seven
 * required children: frames, panels, cards, text and image views, a guideline, a plain divider
 * view, a ShimmerFrameLayout and a circular progress indicator. inflate builds the layout detached
 * and passes its root to bind. bind resolves each child by id in a fixed order and constructs the
 * binding only once all of them are found. Any missing id aborts with a NullPointerException
 * naming it, and the binding keeps only final references and no other state.
 */
package app.ui.bindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import mirotia.almasvpn.vpn.R;
import app.ui.util.ViewFinder;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.progressindicator.CircularProgressIndicator;

public final class ShimmerLoadingBinding {
  /**
   * The layout root, returned by getRoot. Unlike the children, it has no public field.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout bodyFrame;

  @NonNull
  public final FrameLayout footerFrame;

  /**
   * Bound from R.id.shimmer_header_frame, not header_frame, so field names are not a reliable
   * guide to the ids.
   */
  @NonNull
  public final FrameLayout headerFrame;

  @NonNull
  public final Guideline startGuideline;

  @NonNull
  public final ImageView avatarImage;

  @NonNull
  public final ImageView badgeImage;

  /**
   * Three cards are bound: firstCard from shimmer_first_card, secondCard from second_card and
   * thirdCard from third_card.
   */
  @NonNull
  public final CardView firstCard;

  @NonNull
  public final ImageView iconImage;

  @NonNull
  public final LinearLayout infoLayout;

  @NonNull
  public final LinearLayout leftPanel;

  @NonNull
  public final LinearLayout rightPanel;

  /**
   * Typed only as View, so bind accepts any view type under the divider id without a cast.
   */
  @NonNull
  public final View divider;

  @NonNull
  public final TextView extraText;

  @NonNull
  public final TextView primaryText;

  @NonNull
  public final TextView quaternaryText;

  @NonNull
  public final TextView quinaryText;

  @NonNull
  public final TextView secondaryText;

  @NonNull
  public final TextView senaryText;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final TextView tertiaryText;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final CardView secondCard;

  /**
   * A RelativeLayout found by the shimmer_panel id. It is a different view from shimmerContainer,
   * which holds the ShimmerFrameLayout.
   */
  @NonNull
  public final RelativeLayout shimmerPanel;

  @NonNull
  public final CircularProgressIndicator progressIndicator;

  @NonNull
  public final ShimmerFrameLayout shimmerContainer;

  @NonNull
  public final CardView thirdCard;

  /**
   * Positional parameters in bind's lookup order rather than field order. Most share types such as
   * TextView, so swapping two would still compile but attach the wrong views.
   */
  private ShimmerLoadingBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout bodyFrame, @NonNull FrameLayout footerFrame,
      @NonNull FrameLayout headerFrame, @NonNull ImageView avatarImage,
      @NonNull LinearLayout infoLayout, @NonNull View divider, @NonNull Guideline startGuideline,
      @NonNull ImageView badgeImage, @NonNull TextView extraText, @NonNull TextView primaryText,
      @NonNull ImageView iconImage, @NonNull LinearLayout leftPanel,
      @NonNull LinearLayout rightPanel, @NonNull TextView quaternaryText,
      @NonNull RelativeLayout shimmerPanel, @NonNull CardView firstCard,
      @NonNull CardView secondCard, @NonNull ShimmerFrameLayout shimmerContainer,
      @NonNull CardView thirdCard, @NonNull TextView quinaryText, @NonNull TextView secondaryText,
      @NonNull TextView senaryText, @NonNull TextView statusText, @NonNull TextView subtitleText,
      @NonNull TextView tertiaryText, @NonNull TextView titleText,
      @NonNull CircularProgressIndicator progressIndicator) {
    // Each reference is stored as given. The constructor is private, so bind is the only way to
    // obtain an instance, and bind guarantees that none of these is null.
    this.rootView = rootView;
    this.bodyFrame = bodyFrame;
    this.footerFrame = footerFrame;
    this.headerFrame = headerFrame;
    this.startGuideline = startGuideline;
    this.avatarImage = avatarImage;
    this.badgeImage = badgeImage;
    this.firstCard = firstCard;
    this.iconImage = iconImage;
    this.infoLayout = infoLayout;
    this.leftPanel = leftPanel;
    this.rightPanel = rightPanel;
    this.divider = divider;
    this.extraText = extraText;
    this.primaryText = primaryText;
    this.quaternaryText = quaternaryText;
    this.quinaryText = quinaryText;
    this.secondaryText = secondaryText;
    this.senaryText = senaryText;
    this.statusText = statusText;
    this.subtitleText = subtitleText;
    this.tertiaryText = tertiaryText;
    this.titleText = titleText;
    this.secondCard = secondCard;
    this.shimmerPanel = shimmerPanel;
    this.progressIndicator = progressIndicator;
    this.shimmerContainer = shimmerContainer;
    this.thirdCard = thirdCard;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ShimmerLoadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated with attachToRoot false, so the result is the layout's own root. A parent,
    // if given, only supplies layout parameters, and attaching happens afterwards with addView.
    View root = inflater.inflate(R.layout.shimmer_loading, parent, false);
    // Passing true with a null parent throws a NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Expects rootView to be a ConstraintLayout carrying every id below. The root cast happens only
   * at construction, after all lookups, so a wrong root type surfaces as ClassCastException only
   * when no id is missing.
   */
  @NonNull
  public static ShimmerLoadingBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one leaves the block
    // and is reported by its resource name.
    int id;
    // Only the first missing id is reported, since the block is left at the first null. Later
    // missing ids show up one at a time as earlier ones are restored.
    missingId: {
      id = R.id.body_frame;
      FrameLayout bodyFrame = (FrameLayout) ViewFinder.findChildViewById(rootView, id);
      if (bodyFrame == null) {
        break missingId;
      }

      id = R.id.footer_frame;
      FrameLayout footerFrame = (FrameLayout) ViewFinder.findChildViewById(rootView, id);
      if (footerFrame == null) {
        break missingId;
      }

      // The avatar, start guideline, icon, first card, subtitle and title lookups below also use
      // shimmer_-prefixed ids.
      id = R.id.shimmer_header_frame;
      FrameLayout headerFrame = (FrameLayout) ViewFinder.findChildViewById(rootView, id);
      if (headerFrame == null) {
        break missingId;
      }

      id = R.id.shimmer_avatar_image;
      ImageView avatarImage = (ImageView) ViewFinder.findChildViewById(rootView, id);
      if (avatarImage == null) {
        break missingId;
      }

      id = R.id.info_layout;
      LinearLayout infoLayout = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
      if (infoLayout == null) {
        break missingId;
      }

      id = R.id.divider;
      // No cast here, matching the View-typed field, so only absence can fail this step.
      View divider = ViewFinder.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.shimmer_start_guideline;
      Guideline startGuideline = (Guideline) ViewFinder.findChildViewById(rootView, id);
      if (startGuideline == null) {
        break missingId;
      }

      id = R.id.badge_image;
      ImageView badgeImage = (ImageView) ViewFinder.findChildViewById(rootView, id);
      if (badgeImage == null) {
        break missingId;
      }

      id = R.id.extra_text;
      TextView extraText = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (extraText == null) {
        break missingId;
      }

      id = R.id.primary_text;
      TextView primaryText = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (primaryText == null) {
        break missingId;
      }

      id = R.id.shimmer_icon_image;
      ImageView iconImage = (ImageView) ViewFinder.findChildViewById(rootView, id);
      if (iconImage == null) {
        break missingId;
      }

      id = R.id.left_panel;
      LinearLayout leftPanel = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
      if (leftPanel == null) {
        break missingId;
      }

      id = R.id.right_panel;
      LinearLayout rightPanel = (LinearLayout) ViewFinder.findChildViewById(rootView, id);
      if (rightPanel == null) {
        break missingId;
      }

      id = R.id.quaternary_text;
      TextView quaternaryText = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (quaternaryText == null) {
        break missingId;
      }

      id = R.id.shimmer_panel;
      RelativeLayout shimmerPanel = (RelativeLayout) ViewFinder.findChildViewById(rootView, id);
      if (shimmerPanel == null) {
        break missingId;
      }

      id = R.id.shimmer_first_card;
      CardView firstCard = (CardView) ViewFinder.findChildViewById(rootView, id);
      if (firstCard == null) {
        break missingId;
      }

      id = R.id.second_card;
      CardView secondCard = (CardView) ViewFinder.findChildViewById(rootView, id);
      if (secondCard == null) {
        break missingId;
      }

      id = R.id.shimmer_container;
      // Cast to ShimmerFrameLayout. An id pointing at a plain FrameLayout or other view fails with
      // ClassCastException rather than the missing-view error.
      ShimmerFrameLayout shimmerContainer = (ShimmerFrameLayout) ViewFinder.findChildViewById(rootView, id);
      if (shimmerContainer == null) {
        break missingId;
      }

      id = R.id.third_card;
      CardView thirdCard = (CardView) ViewFinder.findChildViewById(rootView, id);
      if (thirdCard == null) {
        break missingId;
      }

      id = R.id.quinary_text;
      TextView quinaryText = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (quinaryText == null) {
        break missingId;
      }

      id = R.id.secondary_text;
      TextView secondaryText = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (secondaryText == null) {
        break missingId;
      }

      id = R.id.senary_text;
      TextView senaryText = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (senaryText == null) {
        break missingId;
      }

      id = R.id.status_text;
      TextView statusText = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.shimmer_subtitle_text;
      TextView subtitleText = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = R.id.tertiary_text;
      TextView tertiaryText = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (tertiaryText == null) {
        break missingId;
      }

      id = R.id.shimmer_title_text;
      TextView titleText = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.progress_indicator;
      // This is the last lookup; only after it succeeds is the root cast and the binding built.
      CircularProgressIndicator progressIndicator = (CircularProgressIndicator) ViewFinder.findChildViewById(rootView, id);
      if (progressIndicator == null) {
        break missingId;
      }

      // The root cast here throws ClassCastException if the layout's root is not a
      // ConstraintLayout. Every other argument is a checked, non-null lookup result.
      return new ShimmerLoadingBinding((ConstraintLayout) rootView, bodyFrame, footerFrame,
          headerFrame, avatarImage, infoLayout, divider, startGuideline, badgeImage, extraText,
          primaryText, iconImage, leftPanel, rightPanel, quaternaryText, shimmerPanel, firstCard,
          secondCard, shimmerContainer, thirdCard, quinaryText, secondaryText, senaryText,
          statusText, subtitleText, tertiaryText, titleText, progressIndicator);
    }
    // id still holds the id whose lookup returned null. getResourceName turns it into a
    // package:type/entry name and throws Resources.NotFoundException if the resources do not know
    // the id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
