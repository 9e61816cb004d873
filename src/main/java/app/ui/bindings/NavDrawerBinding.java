/*
 * Gives typed access to the nav_drawer layout, whose root is a DrawerLayout, and to twenty views
 * looked up beneath it: frames, guidelines, images, text views, cards, a button and a
 * NavigationView. inflate builds the layout and hands its root to bind. bind fetches each required
 * child by id in a fixed order, casts it to its expected type, and constructs the binding only
 * after every lookup has succeeded. A failed lookup ends in a NullPointerException naming that id,
 * and a view of the wrong type ends in a ClassCastException.
 */
package app.ui.bindings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.Guideline;
import androidx.drawerlayout.widget.DrawerLayout;

import mirotia.almasvpn.vpn.R;
import app.ui.util.ViewFinder;

import com.google.android.material.navigation.NavigationView;

public final class NavDrawerBinding {
  /**
   * The root view itself. getRoot returns it, and the public drawer field refers to the same
   * object.
   */
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final FrameLayout contentFrame;

  /**
   * Not looked up by id: bind sets it to the root view cast to DrawerLayout.
   */
  @NonNull
  public final DrawerLayout drawer;

  @NonNull
  public final Guideline endGuideline;

  @NonNull
  public final FrameLayout headerFrame;

  @NonNull
  public final Guideline startGuideline;

  @NonNull
  public final Guideline topGuideline;

  @NonNull
  public final ImageView logoImage;

  @NonNull
  public final NavigationView navigationView;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final Button actionButton;

  @NonNull
  public final CardView firstCard;

  @NonNull
  public final ImageView iconImage;

  @NonNull
  public final ImageView avatarImage;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final CardView secondCard;

  @NonNull
  public final TextView captionText;

  @NonNull
  public final ImageView arrowImage;

  @NonNull
  public final ImageView closeImage;

  @NonNull
  public final TextView footerText;

  @NonNull
  public final CardView fourthCard;

  @NonNull
  public final ImageView thirdImage;

  /**
   * Parameters are positional and follow the lookup order in bind rather than the field order.
   * Many share a type, so swapping two would still compile but bind the wrong views. The
   * constructor is private, so bind is the only path to an instance.
   */
  private NavDrawerBinding(@NonNull DrawerLayout rootView, @NonNull FrameLayout contentFrame,
      @NonNull FrameLayout headerFrame, @NonNull ImageView logoImage, @NonNull TextView titleText,
      @NonNull DrawerLayout drawer, @NonNull Guideline startGuideline,
      @NonNull Guideline topGuideline, @NonNull Guideline endGuideline,
      @NonNull ImageView iconImage, @NonNull ImageView avatarImage,
      @NonNull NavigationView navigationView, @NonNull Button actionButton,
      @NonNull TextView subtitleText, @NonNull ImageView closeImage, @NonNull TextView captionText,
      @NonNull CardView firstCard, @NonNull CardView secondCard, @NonNull ImageView thirdImage,
      @NonNull CardView fourthCard, @NonNull ImageView arrowImage, @NonNull TextView footerText) {
    this.rootView = rootView;
    this.contentFrame = contentFrame;
    this.headerFrame = headerFrame;
    this.logoImage = logoImage;
    this.titleText = titleText;
    this.drawer = drawer;
    this.startGuideline = startGuideline;
    this.topGuideline = topGuideline;
    this.endGuideline = endGuideline;
    this.iconImage = iconImage;
    this.avatarImage = avatarImage;
    this.navigationView = navigationView;
    this.actionButton = actionButton;
    this.subtitleText = subtitleText;
    this.closeImage = closeImage;
    this.captionText = captionText;
    this.firstCard = firstCard;
    this.secondCard = secondCard;
    this.thirdImage = thirdImage;
    this.fourthCard = fourthCard;
    this.arrowImage = arrowImage;
    this.footerText = footerText;
  }

  /**
   * Returns the root that was inflated or passed in, so callers can set it as content or add it to
   * a parent.
   */
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NavDrawerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated detached, so the returned view is its DrawerLayout root. A
    // parent, when given, only lends layout parameters, and attachToParent with a null parent
    // fails with a NullPointerException at addView.
    View root = inflater.inflate(R.layout.nav_drawer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Requires rootView to be a DrawerLayout with every listed id below it. A layout change that
   * drops or renames any of these ids makes every bind call throw, so the ids here and in the
   * layout must be kept in step.
   */
  @NonNull
  public static NavDrawerBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one leaves the block
    // and is reported by its resource name.
    int id;
    // Because the checks run one after another, only the first missing id is reported. A second
    // missing view surfaces only after the first is restored.
    missingId: {
      id = R.id.content_frame;
      FrameLayout contentFrame = (FrameLayout) ViewFinder.findChildViewById(rootView, id);
      if (contentFrame == null) {
        break missingId;
      }

      id = R.id.header_frame;
      FrameLayout headerFrame = (FrameLayout) ViewFinder.findChildViewById(rootView, id);
      if (headerFrame == null) {
        break missingId;
      }

      id = R.id.logo_image;
      ImageView logoImage = (ImageView) ViewFinder.findChildViewById(rootView, id);
      if (logoImage == null) {
        break missingId;
      }

      id = R.id.title_text;
      TextView titleText = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // The root is cast here, before the remaining lookups. A root that is not a DrawerLayout
      // therefore throws ClassCastException at this step, even if every id exists. No null check
      // is needed, since this is the view that was passed in.
      DrawerLayout drawer = (DrawerLayout) rootView;

      // The three guidelines are ConstraintLayout helpers. They are bound like any other view and
      // must be present too.
      id = R.id.start_guideline;
      Guideline startGuideline = (Guideline) ViewFinder.findChildViewById(rootView, id);
      if (startGuideline == null) {
        break missingId;
      }

      id = R.id.top_guideline;
      Guideline topGuideline = (Guideline) ViewFinder.findChildViewById(rootView, id);
      if (topGuideline == null) {
        break missingId;
      }

      id = R.id.end_guideline;
      Guideline endGuideline = (Guideline) ViewFinder.findChildViewById(rootView, id);
      if (endGuideline == null) {
        break missingId;
      }

      id = R.id.icon_image;
      ImageView iconImage = (ImageView) ViewFinder.findChildViewById(rootView, id);
      if (iconImage == null) {
        break missingId;
      }

      id = R.id.avatar_image;
      ImageView avatarImage = (ImageView) ViewFinder.findChildViewById(rootView, id);
      if (avatarImage == null) {
        break missingId;
      }

      id = R.id.navigation_view;
      NavigationView navigationView = (NavigationView) ViewFinder.findChildViewById(rootView, id);
      if (navigationView == null) {
        break missingId;
      }

      id = R.id.action_button;
      Button actionButton = (Button) ViewFinder.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      id = R.id.subtitle_text;
      TextView subtitleText = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = R.id.close_image;
      ImageView closeImage = (ImageView) ViewFinder.findChildViewById(rootView, id);
      if (closeImage == null) {
        break missingId;
      }

      id = R.id.caption_text;
      TextView captionText = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (captionText == null) {
        break missingId;
      }

      id = R.id.first_card;
      CardView firstCard = (CardView) ViewFinder.findChildViewById(rootView, id);
      if (firstCard == null) {
        break missingId;
      }

      id = R.id.second_card;
      CardView secondCard = (CardView) ViewFinder.findChildViewById(rootView, id);
      if (secondCard == null) {
        break missingId;
      }

      id = R.id.third_image;
      ImageView thirdImage = (ImageView) ViewFinder.findChildViewById(rootView, id);
      if (thirdImage == null) {
        break missingId;
      }

      id = R.id.fourth_card;
      CardView fourthCard = (CardView) ViewFinder.findChildViewById(rootView, id);
      if (fourthCard == null) {
        break missingId;
      }

      id = R.id.arrow_image;
      ImageView arrowImage = (ImageView) ViewFinder.findChildViewById(rootView, id);
      if (arrowImage == null) {
        break missingId;
      }

      id = R.id.footer_text;
      TextView footerText = (TextView) ViewFinder.findChildViewById(rootView, id);
      if (footerText == null) {
        break missingId;
      }

      // drawer and the first argument are the same DrawerLayout instance; the rest are the lookup
      // results in order.
      return new NavDrawerBinding((DrawerLayout) rootView, contentFrame, headerFrame, logoImage,
          titleText, drawer, startGuideline, topGuideline, endGuideline, iconImage, avatarImage,
          navigationView, actionButton, subtitleText, closeImage, captionText, firstCard,
          secondCard, thirdImage, fourthCard, arrowImage, footerText);
    }
    // getResourceName turns the numeric id into its package:type/entry name for the message. It
    // throws Resources.NotFoundException if the id cannot be resolved.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
