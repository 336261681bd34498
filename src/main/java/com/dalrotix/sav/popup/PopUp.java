/*
 * Builds a dialog in code and lays it over a RelativeLayout supplied by the caller. A translucent
 * full-screen backdrop centers one column holding a top cap image, a body, an optional block of
 * buttons and a bottom cap. The body is one of three things: a title with scrolling text (show), a
 * title with an edit field (showEditablePopup), or a custom LinearLayout given to the constructor
 * or grown through addView. Buttons must be added before showing. addButton packs them into rows
 * by summing each button's share of the row width, and showAllBouton attaches the last open row
 * when the popup is built. Widths and heights come from getters that fall back to constants while
 * their fields are zero.
 */
package com.dalrotix.sav.popup;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalrotix.sav.R;
import com.dalrotix.sav.statiq.Screen;

/**
 * Holds the configuration and the views of one popup; the views are only created by addButton,
 * addView and the two show methods.
 */
public class PopUp
{
	

	/**
	 * Used to create every view and to read colors, drawables, booleans and display density.
	 */
	private Context context;
	
	/**
	 * Host that receives the backdrop on each show; close only changes visibility and never
	 * removes it from here.
	 */
	private RelativeLayout relativeLayout;
	/**
	 * Backdrop created anew by each show call; close hides it, and BackClickListener compares the
	 * clicked view against it.
	 */
	private LinearLayout linearLayoutBack;
	/**
	 * Holds every button row; it is created on the first addButton and stays null if no button is
	 * added, which is why both show methods first check nbLigneButton > 0.
	 */
	private LinearLayout linearLayoutAllBouton;
	/**
	 * Row currently being filled; it is set back to null when flushed, so the next addButton
	 * starts a new row.
	 */
	private LinearLayout linearLayoutLigneBouton;
	/**
	 * Sum, in dp, of the width shares of the buttons in the open row, and zero when the row is
	 * empty; for example, a 240 dp row with one 0.5 button holds 120.
	 */
	private int nbDpInCurrentLigneButton;

	private String text;
	private String titre;
	
	/**
	 * Only chooses the default width, 300 dp instead of 270 dp, when no explicit width is set.
	 */
	private boolean isBigPopup;
	private boolean closeOnBackClick = true;
	private boolean centerText = false;
	
	/**
	 * Default widths and button height in dp, used by the getters when the matching field is zero.
	 */
	public static final int LARGEUR_POPUP = 270;
	public static final int LARGEUR_BIG_POPUP = 300;
	/**
	 * Equals the default derived by getLargeurLigneBouton for a normal popup, 270 - 30 = 240.
	 */
	public static final int LARGEUR_LIGNE_BOUTON = 240;
	public static final int HAUTEUR_BOUTON = 30;
	
	/**
	 * Zero means unset, and the getters then return the constants above.
	 */
	private int hauteurBouton;
	private int largeurPopup;
	private int largeurLigneBouton;
	
	/**
	 * Counts the rows started by addButton; showAllBouton sizes the button block at 35 dp per row.
	 */
	private int nbLigneButton;

	/**
	 * When non-null, replaces the title and text body in both show methods.
	 */
	private LinearLayout linearLayoutCustomContent;
	
	/**
	 * Set only by showEditablePopup when no custom content exists; getEditTextValue and
	 * hasEditTextFocus read it.
	 */
	private EditText editText;
	
	
	/**
	 * Leaves text and title null, so show builds an empty text body unless addView supplies custom
	 * content.
	 */
	public PopUp(Context _context, RelativeLayout _relativeLayout)
	{
		this.context = _context;
		this.relativeLayout = _relativeLayout;
	}
	
	/**
	 * With no title, the title view is built but not added.
	 */
	public PopUp(Context _context, RelativeLayout _relativeLayout, String _text)
	{
		this.context = _context;
		this.relativeLayout = _relativeLayout;
		this.text = _text;
	}
	
	/**
	 * The given layout becomes the body as is; only its background is replaced when shown.
	 */
	public PopUp(Context _context, RelativeLayout _relativeLayout, LinearLayout _customContent)
	{
		this.context = _context;
		this.relativeLayout = _relativeLayout;
		this.linearLayoutCustomContent = _customContent;
	}
	
	/**
	 * Big popups default to 300 dp wide and their button rows to 270 dp.
	 */
	public PopUp(Context _context, RelativeLayout _relativeLayout, boolean _isBigPopup)
	{
		this.context = _context;
		this.relativeLayout = _relativeLayout;
		this.isBigPopup = _isBigPopup;
	}
	
	/**
	 * The only constructor that sets a title, so it is the only one whose popup shows one.
	 */
	public PopUp(Context context,RelativeLayout _relativeLayout,String text,String titre)
	{
		this.context = context;
		this.relativeLayout = _relativeLayout;
		this.text = text;
		this.titre = titre;
	}
	
	/**
	 * Starts PopUpActivity with an intent that carries no extras; none of the views built by this
	 * class are passed to it.
	 */
	public void startPopup()
	{
		Intent i = new Intent(this.context,PopUpActivity.class);
		this.context.startActivity(i);
	}
	
	/**
	 * Builds the whole view tree and attaches it to the host; text, title, centerText, buttons and
	 * sizes must all be set before this call.
	 */
	public void show()
	{
		
		// le conteur est soit le text, soit la linear layout custom
		LinearLayout linearLayoutCentre;
		if(linearLayoutCustomContent == null)
		{
			TextView textViewTitre = getTitre(titre,this.context);

			TextView textViewText = new TextView(this.context);
			LinearLayout.LayoutParams layoutParamsTextText = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			textViewText.setLayoutParams(layoutParamsTextText);
			textViewText.setTextColor(this.context.getResources().getColor(R.color.noir));
			textViewText.setText(text);
			
			// The boolean resource portrait_only picks 14 dp text and a 15 dp title when true, and
			// 10 dp and 11 dp otherwise; the title size here overrides the 14 dp set by getTitre.
			if(this.context.getResources().getBoolean(R.bool.portrait_only))
				textViewText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			else
				textViewText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			
			if(this.context.getResources().getBoolean(R.bool.portrait_only))
				textViewTitre.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			else
				textViewTitre.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
			
			if(centerText)
				textViewText.setGravity(Gravity.CENTER);
			
			// Wrapping the text in a ScrollView lets long text scroll inside the popup instead of
			// stretching it.
			ScrollView scrollViewText = new ScrollView(this.context);
			LinearLayout.LayoutParams layoutParamsScrollText = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			layoutParamsScrollText.setMargins(dpToPx(20), dpToPx(10), dpToPx(20), dpToPx(10));
			scrollViewText.setLayoutParams(layoutParamsScrollText);
			// permet d'enlever l'effet de fade
			scrollViewText.setVerticalFadingEdgeEnabled(false);
			
			linearLayoutCentre = new LinearLayout(this.context);
			// Body width is getLargeurPopup in dp, converted to pixels; the default 270 dp at
			// density 2 gives 540 px.
			LinearLayout.LayoutParams layoutParamsTextCentre = new LinearLayout.LayoutParams(dpToPx(getLargeurPopup()),LayoutParams.WRAP_CONTENT);
			linearLayoutCentre.setLayoutParams(layoutParamsTextCentre);
			linearLayoutCentre.setOrientation(LinearLayout.VERTICAL);
			linearLayoutCentre.setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.popup_center));
			
			if(titre != null)
				linearLayoutCentre.addView(textViewTitre);
				
			scrollViewText.addView(textViewText);
			linearLayoutCentre.addView(scrollViewText);
		}
		else
		{
			// Custom content keeps its own layout params, which addView sets to the popup width.
			linearLayoutCentre = linearLayoutCustomContent;
			linearLayoutCentre.setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.popup_center));
		}

		
		
		ImageView imageViewTop = new ImageView(this.context);
		LinearLayout.LayoutParams layoutParamsTextTop = new LinearLayout.LayoutParams(dpToPx(getLargeurPopup()),dpToPx(18));

		// The 70 dp top margin on the top cap and the 70 dp bottom margin on the bottom cap add
		// space inside the column, on top of its own 40 dp margins.
		layoutParamsTextTop.setMargins(0,dpToPx(70),0,0);
		imageViewTop.setLayoutParams(layoutParamsTextTop);
		imageViewTop.setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.popup_top));
		
		
		ImageView imageViewBottom = new ImageView(this.context);
		LinearLayout.LayoutParams layoutParamsTextBottom = new LinearLayout.LayoutParams(dpToPx(getLargeurPopup()),dpToPx(18));
		layoutParamsTextBottom.setMargins(0,0,0,dpToPx(70));

		
		imageViewBottom.setLayoutParams(layoutParamsTextBottom);
		imageViewBottom.setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.popup_bottom));
		

		LinearLayout linearLayoutAll = new LinearLayout(this.context);
		LinearLayout.LayoutParams layoutParamsLayoutAll = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		layoutParamsLayoutAll.setMargins(0,dpToPx(40),0,dpToPx(40));
		linearLayoutAll.setLayoutParams(layoutParamsLayoutAll);
		linearLayoutAll.setOrientation(LinearLayout.VERTICAL);
		linearLayoutAll.setGravity(Gravity.CENTER);
		// Making the column clickable means taps on the popup itself are consumed here;
		// BackClickListener then ignores them because the view is not the backdrop.
		linearLayoutAll.setOnClickListener(new BackClickListener());
		
		linearLayoutBack = new LinearLayout(this.context);
		LinearLayout.LayoutParams linearLayoutBackParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);

		linearLayoutBack.setLayoutParams(linearLayoutBackParams);
		linearLayoutBack.setGravity(Gravity.CENTER);
		// White at alpha 150 of 255 dims whatever lies under the popup while leaving it partly
		// visible.
		linearLayoutBack.setBackgroundColor(Color.argb(150,255,255,255));
	
		linearLayoutBack.setOnClickListener(new BackClickListener());
		
		
		// Views are stacked top cap, body, buttons, then bottom cap, so the button block sits
		// inside the frame.
		linearLayoutAll.addView(imageViewTop);
		linearLayoutAll.addView(linearLayoutCentre);
		if(nbLigneButton > 0)
			linearLayoutAll.addView(showAllBouton());
		linearLayoutAll.addView(imageViewBottom);
		
		linearLayoutBack.addView(linearLayoutAll);
		
		// Each call adds a new backdrop and points linearLayoutBack at it, so close hides only the
		// most recent one.
		relativeLayout.addView(linearLayoutBack);
		
		// Screen.adapt receives the fully assembled tree after it is attached.
		Screen.adapt(linearLayoutBack);
		
		// on affiche la popup
		linearLayoutBack.setVisibility(View.VISIBLE);
		
		
	}
	
	
	
	/**
	 * Same assembly as show, except the body is a 100 dp high edit field stored in editText, the
	 * top cap has no margin and the column has only a 40 dp bottom margin.
	 */
	public void showEditablePopup()
	{
		
		// le conteur est soit le text, soit la linear layout custom
		LinearLayout linearLayoutCentre;
		if(linearLayoutCustomContent == null)
		{
			// No size override follows here, so the title keeps the 14 dp from getTitre.
			TextView textViewTitre = getTitre(titre,this.context);

			editText = new EditText(this.context);
			LinearLayout.LayoutParams layoutParamsTextText = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,dpToPx(100,this.context));
			layoutParamsTextText.setMargins(dpToPx(20),dpToPx(10),dpToPx(20),dpToPx(10));
			editText.setLayoutParams(layoutParamsTextText);
			editText.setTextColor(this.context.getResources().getColor(R.color.noir));
			// Prefills the field with text; the caller reads the result later through
			// getEditTextValue.
			editText.setText(text);
			
			editText.setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.popup_edittext));
			
			linearLayoutCentre = new LinearLayout(this.context);
			LinearLayout.LayoutParams layoutParamsTextCentre = new LinearLayout.LayoutParams(dpToPx(getLargeurPopup()),LayoutParams.WRAP_CONTENT);
			
			linearLayoutCentre.setLayoutParams(layoutParamsTextCentre);
			linearLayoutCentre.setOrientation(LinearLayout.VERTICAL);
			linearLayoutCentre.setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.popup_center));
			
			if(titre != null)
				linearLayoutCentre.addView(textViewTitre);
				
			linearLayoutCentre.addView(editText);
		}
		else
		{
			// With custom content, no edit field is built and getEditTextValue keeps returning an
			// empty string unless an earlier call created one.
			linearLayoutCentre = linearLayoutCustomContent;
			linearLayoutCentre.setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.popup_center));
		}

		
		
		ImageView imageViewTop = new ImageView(this.context);
		LinearLayout.LayoutParams layoutParamsTextTop = new LinearLayout.LayoutParams(dpToPx(getLargeurPopup()),dpToPx(18));

		imageViewTop.setLayoutParams(layoutParamsTextTop);
		imageViewTop.setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.popup_top));
		
		
		ImageView imageViewBottom = new ImageView(this.context);
		LinearLayout.LayoutParams layoutParamsTextBottom = new LinearLayout.LayoutParams(dpToPx(getLargeurPopup()),dpToPx(18));
		layoutParamsTextBottom.setMargins(0,0,0,dpToPx(70));

		
		imageViewBottom.setLayoutParams(layoutParamsTextBottom);
		imageViewBottom.setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.popup_bottom));
		

		LinearLayout linearLayoutAll = new LinearLayout(this.context);
		LinearLayout.LayoutParams layoutParamsLayoutAll = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		layoutParamsLayoutAll.setMargins(0,0,0,dpToPx(40));
		linearLayoutAll.setLayoutParams(layoutParamsLayoutAll);
		linearLayoutAll.setOrientation(LinearLayout.VERTICAL);
		linearLayoutAll.setGravity(Gravity.CENTER);
		linearLayoutAll.setOnClickListener(new BackClickListener());
		
		linearLayoutBack = new LinearLayout(this.context);
		LinearLayout.LayoutParams linearLayoutBackParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);

		linearLayoutBack.setLayoutParams(linearLayoutBackParams);
		linearLayoutBack.setGravity(Gravity.CENTER);
		linearLayoutBack.setBackgroundColor(Color.argb(150,255,255,255));
	
		linearLayoutBack.setOnClickListener(new BackClickListener());

		
		linearLayoutAll.addView(imageViewTop);
		linearLayoutAll.addView(linearLayoutCentre);
		if(nbLigneButton > 0)
			linearLayoutAll.addView(showAllBouton());
		linearLayoutAll.addView(imageViewBottom);
		
		linearLayoutBack.addView(linearLayoutAll);
		
		relativeLayout.addView(linearLayoutBack);
		
		Screen.adapt(linearLayoutBack);
		
		// on affiche la popup
		linearLayoutBack.setVisibility(View.VISIBLE);
	}
	
	
	/**
	 * 
	 * On ajoute la ligne de boutons en cours et on dimensionne le conteneur de tous les boutons
	 */
	private LinearLayout showAllBouton()
	{
		// Attaches the open row that addButton has not yet flushed; a row whose buttons all have
		// ratio 0 sums to 0 and is not attached here.
		if(nbDpInCurrentLigneButton != 0)
		{
			linearLayoutAllBouton.addView(this.linearLayoutLigneBouton);
		}
		// Height is fixed at 35 dp per row whatever the button height is; for example, two rows
		// give 70 dp.
		LinearLayout.LayoutParams layoutParamsBoutons = new LinearLayout.LayoutParams(dpToPx(getLargeurPopup()),dpToPx(nbLigneButton*35));
		linearLayoutAllBouton.setLayoutParams(layoutParamsBoutons);
		
	
		return linearLayoutAllBouton;
	}
	

	@SuppressWarnings("deprecation")
	public void addCloseButton(float ratio,String text)
	{

		// The button's listener only hides the popup, through close.
		addButton(ratio,text,new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				close();
			}
		});
		
	}
	/**
	 * Permet d'ajouter un bouton clicable a la popup
	 * @param ratio ratio de la taille de la ligne de bouton que prend le bouton
	 * @param text texte du bouton
	 * @param listener action declenchee au clic
	 */
	@SuppressWarnings("deprecation")
	public void addButton(float ratio,String text,View.OnClickListener listener)
	{
		// Ratio is clamped to the range 0 to 1 and read as the fraction of the row width the
		// button takes.
		if(ratio > 1)
			ratio = 1;
		if(ratio < 0)
			ratio = 0;
		
		// on regarde s'il reste de la place dans la ligne de boutons courante, sinon on la termine
		if(nbDpInCurrentLigneButton != 0 && (getLargeurLigneBouton() * ratio + nbDpInCurrentLigneButton) > getLargeurLigneBouton())
		{
			// Flushes the full row when the new share would exceed the row width: in a 240 dp row,
			// two 0.5 buttons give 120 + 120 = 240 and fit, but a third would reach 360 and starts
			// a new row. The container already exists here, because a non-zero sum means an
			// earlier call created it.
			linearLayoutAllBouton.addView(this.linearLayoutLigneBouton);
			this.nbDpInCurrentLigneButton = 0;
			this.linearLayoutLigneBouton = null;
			
		}
		
		// conteur de tous les boutons
		if(linearLayoutAllBouton == null)
		{
			// The height given here is replaced in showAllBouton once the number of rows is known.
			linearLayoutAllBouton = new LinearLayout(this.context);
			LinearLayout.LayoutParams layoutParamsBoutons = new LinearLayout.LayoutParams(dpToPx(getLargeurPopup()),LayoutParams.WRAP_CONTENT);
			linearLayoutAllBouton.setLayoutParams(layoutParamsBoutons);
			linearLayoutAllBouton.setOrientation(LinearLayout.VERTICAL);
			linearLayoutAllBouton.setGravity(Gravity.CENTER);
			linearLayoutAllBouton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.popup_center));
			
		}
		
		// une ligne de bouton peux contenir plusieurs boutons
		if(linearLayoutLigneBouton == null)
		{
			// Rows are counted as they start, so the count includes the open row that
			// showAllBouton attaches later.
			this.nbLigneButton += 1;
			linearLayoutLigneBouton = new LinearLayout(this.context);
			// Each row is getLargeurLigneBouton dp wide, narrower than the popup, and the
			// container's CENTER gravity centers it.
			RelativeLayout.LayoutParams layoutParamsLigneBouton = new RelativeLayout.LayoutParams(dpToPx(getLargeurLigneBouton()),LayoutParams.WRAP_CONTENT);
			linearLayoutLigneBouton.setLayoutParams(layoutParamsLigneBouton);
			linearLayoutLigneBouton.setPadding(0, Screen.dpToPx(5), 0, 0);
			linearLayoutLigneBouton.setOrientation(LinearLayout.HORIZONTAL);
			linearLayoutLigneBouton.setGravity(Gravity.CENTER);
				
		}
		
		// le bouton
		LinearLayout linearLayoutBouton = getButton(ratio, text, listener, this.context);
		// These WRAP_CONTENT params replace the ones set in getButton.
		LinearLayout.LayoutParams linearLayoutaddParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		// Every button after the first in a row gets a 10 dp left margin that the width sum does
		// not count. With a 240 dp row and two 0.5 buttons, each is 100 dp of label plus 5 + 5 dp
		// of caps, so 110 + 10 + 110 = 230 dp, which fits.
		if(nbDpInCurrentLigneButton != 0)
			linearLayoutaddParams.setMargins(dpToPx(10), 0, 0, 0);
		linearLayoutBouton.setLayoutParams(linearLayoutaddParams);
		
		// on ajoute le bouton a la ligne
		linearLayoutLigneBouton.addView(linearLayoutBouton);
		
		
		// on les compte
		this.nbDpInCurrentLigneButton += getLargeurLigneBouton() * ratio;
	}
		
	/**
	 * Static, so code without a PopUp instance can build the same bold title; it has 20 dp side
	 * margins and 10 dp vertical margins, at most two lines and 14 dp text.
	 */
	public static TextView getTitre(String titre,Context context)
	{
		// le titre au dessus du textView
		TextView textViewTitre = new TextView(context);
		LinearLayout.LayoutParams layoutParamsTextTitre = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		layoutParamsTextTitre.setMargins(dpToPx(20,context),dpToPx(10,context),dpToPx(20,context),dpToPx(10,context));
		textViewTitre.setLayoutParams(layoutParamsTextTitre);
		textViewTitre.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		textViewTitre.setTypeface(null, Typeface.BOLD);
		textViewTitre.setMaxLines(2);
		textViewTitre.setTextColor(context.getResources().getColor(R.color.noir));
		textViewTitre.setText(titre);
		
		return textViewTitre;
	}
	
	/**
	 * Builds a three-piece button: a left cap, a label and a right cap, each as tall as
	 * getHauteurBouton. The touch listener handles both the pressed look and the click, so no
	 * click listener is set on the button.
	 */
	public LinearLayout getButton(float ratio, String text, OnClickListener listener, Context context)
	{
		// Clamped again because this method is public and may be called without going through
		// addButton.
		if(ratio > 1)
			ratio = 1;
		if(ratio < 0)
			ratio = 0;
		
		
		LinearLayout linearLayoutBouton = new LinearLayout(context);
		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		linearLayoutBouton.setLayoutParams(linearLayoutParams);
		linearLayoutBouton.setOrientation(LinearLayout.HORIZONTAL);
		linearLayoutBouton.setOnTouchListener(new BoutonTouchListener(listener,context));
		
		ImageView imageViewLeft = new ImageView(context);
		// String resource ids serve as view ids so BoutonTouchListener can find the three pieces
		// inside the touched button.
		imageViewLeft.setId(R.string.imageViewLeft);
		RelativeLayout.LayoutParams layoutParamsImageLeft = new RelativeLayout.LayoutParams(dpToPx(5,context),dpToPx(getHauteurBouton(),context));
		imageViewLeft.setLayoutParams(layoutParamsImageLeft);
		imageViewLeft.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.popup_bouton_left_up));
		
				
		TextView textViewCenter = new TextView(context);
		textViewCenter.setId(R.string.textViewCenter);
		// The label width depends on ratio times the row width, less a fixed 20 dp for the caps.
		RelativeLayout.LayoutParams layoutParamsTextCenter = new RelativeLayout.LayoutParams(dpToPx((int) (getLargeurLigneBouton() * ratio - 20),context),dpToPx(getHauteurBouton(),context));
		
		textViewCenter.setLayoutParams(layoutParamsTextCenter);
		textViewCenter.setPadding(0, 0, 0, dpToPx(6));
		textViewCenter.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.popup_bouton_center_up));
		textViewCenter.setGravity(Gravity.CENTER);
		textViewCenter.setTextColor(Color.WHITE);
		// The one-argument setTextSize is in sp, unlike the dp sizes used elsewhere.
		textViewCenter.setTextSize(13);
		// A null label is shown as the literal text "null".
		textViewCenter.setText(text == null ? "null" : text);

		ImageView imageViewRight = new ImageView(context);
		imageViewRight.setId(R.string.imageViewRight);
		RelativeLayout.LayoutParams layoutParamsImageRight = new RelativeLayout.LayoutParams(dpToPx(5,context),dpToPx(getHauteurBouton(),context));
		imageViewRight.setLayoutParams(layoutParamsImageRight);
		imageViewRight.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.popup_bouton_right_up));


		linearLayoutBouton.addView(imageViewLeft);
		linearLayoutBouton.addView(textViewCenter);
		linearLayoutBouton.addView(imageViewRight);
		
		return linearLayoutBouton;
	}


	
	
	/**
	 * Adds a view to the custom body, creating it on first use. Once it exists, both show methods
	 * use it in place of the text or edit field, even if text was passed to the constructor.
	 */
	public void addView(View v)
	{
		// on ajoute la vue donr la custom client a mis sur la popup
		if(linearLayoutCustomContent == null)
		{
			linearLayoutCustomContent = new LinearLayout(this.context);
			LinearLayout.LayoutParams layoutParamsCustomContent = new LinearLayout.LayoutParams(dpToPx(getLargeurPopup()),LayoutParams.WRAP_CONTENT);
			linearLayoutCustomContent.setLayoutParams(layoutParamsCustomContent);
			linearLayoutCustomContent.setOrientation(LinearLayout.VERTICAL);
			linearLayoutCustomContent.setGravity(Gravity.CENTER);
			linearLayoutCustomContent.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.popup_center));
		
		}
		
		linearLayoutCustomContent.addView(v);
	}
	
	/**
	 * Returns a 200 ms fade from opaque to transparent with an accelerating interpolator; the
	 * caller must start it on a view, and close does not use it. Its listener does nothing.
	 */
	public AnimationSet getAnimationCacher()
	{
		AnimationSet rootSet = new AnimationSet(true);
		rootSet.setInterpolator(new AccelerateInterpolator());
		
		AlphaAnimation anim = new AlphaAnimation(1,0);
		anim.setDuration(200);
		anim.setAnimationListener(new AnimationListener()
		{
			
			@Override
			public void onAnimationStart(Animation animation)
			{
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation)
			{
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation)
			{
				
			}
		});
		rootSet.addAnimation(anim);
		
		return rootSet;
	}
	
	/**
	 * Fade-in counterpart: 200 ms from transparent to opaque.
	 */
	public AnimationSet getAnimationMontrer()
	{
		AnimationSet rootSet = new AnimationSet(true);
		rootSet.setInterpolator(new AccelerateInterpolator());
		
		AlphaAnimation anim = new AlphaAnimation(0,1);
		anim.setDuration(200);
		
		rootSet.addAnimation(anim);
		
		return rootSet;
	}
	/**
	 * On cache la popup
	 */
	public void close()
	{
		// Precondition: show or showEditablePopup must have run, since linearLayoutBack is only
		// assigned there. The views stay attached to the host and are only hidden.
		linearLayoutBack.setVisibility(View.GONE);

	}
	
	// permet de convertir des dp en pixels dans n'importe quel context
	private static int dpToPx(int dp,Context _context)
	{
	    // The result is truncated toward zero; 5 dp at density 1.5 gives 7.5, so 7 px.
	    float density = _context.getResources().getDisplayMetrics().density;
	    return (int)(dp * density);
	}
	
	private int dpToPx(int dp)
	{
	    // Same conversion, using the instance context.
	    float density = context.getResources().getDisplayMetrics().density;
	    return (int)(dp * density);
	}

	/**
	 * @return vaut true si l'on peux fermer la popup avec un appui n'importe ou sur l'ecran
	 */
	public boolean isCloseOnBackClick()
	{
		return closeOnBackClick;
	}

	/**
	 * @param closeOnBackClick le close on back click a definir
	 */
	public void setCloseOnBackClick(boolean closeOnBackClick)
	{
		// Read when the click happens, so it can be changed after the popup is shown.
		this.closeOnBackClick = closeOnBackClick;
	}

	/**
	 * @return the hauteurBouton
	 */
	public int getHauteurBouton()
	{
		// Zero falls back to 30 dp; any other value, negative included, is returned as is.
		return hauteurBouton != 0 ? hauteurBouton : HAUTEUR_BOUTON;
	}

	/**
	 * @param hauteurBouton the hauteurBouton to set
	 */
	public void setHauteurBouton(int hauteurBouton)
	{
		// Only buttons created after this call use the new height, because getButton reads it when
		// it builds them.
		this.hauteurBouton = hauteurBouton;
	}

	/**
	 * @return the largeurPopup
	 */
	public int getLargeurPopup()
	{
		// An explicit width wins; otherwise big popups get 300 dp and others 270 dp.
		return largeurPopup != 0 ? largeurPopup : (isBigPopup ? LARGEUR_BIG_POPUP : LARGEUR_POPUP);
	}

	/**
	 * @param largeurPopup the largeurPopup to set
	 */
	public void setLargeurPopup(int largeurPopup)
	{
		// Read when views are built, so it must be set before addButton and show; the default row
		// width follows it too.
		this.largeurPopup = largeurPopup;
	}

	/**
	 * @return the largeurLigneBouton
	 */
	public int getLargeurLigneBouton()
	{
		// Unless set explicitly, the row width follows the popup width minus 30 dp: a big popup
		// gives 300 - 30 = 270.
		return largeurLigneBouton != 0 ? largeurLigneBouton : getLargeurPopup() - 30;
	}

	/**
	 * @param largeurLigneBouton the largeurLigneBouton to set
	 */
	public void setLargeurLigneBouton(int largeurLigneBouton)
	{
		this.largeurLigneBouton = largeurLigneBouton;
	}
	
	
	/**
	 * Registered on both the backdrop and the column, it closes only when the backdrop itself is
	 * clicked and closeOnBackClick is true.
	 */
	private class BackClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			if(closeOnBackClick && v == linearLayoutBack)
				close();
		}
		
	}
	
	/**
	 * Swaps the three background drawables of a button between their down and up looks, and runs
	 * the wrapped listener when the finger lifts.
	 */
	public static class BoutonTouchListener implements View.OnTouchListener
	{

		private Context context;
		private OnClickListener listener;
		
		public BoutonTouchListener(OnClickListener _listener,Context _context)
		{
			this.listener = _listener;
			this.context = _context;

		}
		
		@SuppressWarnings("deprecation")
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			// Pressing shows the down drawables on all three pieces.
			if(event.getAction() == MotionEvent.ACTION_DOWN)
			{
				// The search runs within the touched view, which is the button container built by
				// getButton, so the three ids must be present there.
				ImageView imageViewLeft = (ImageView) v.findViewById(R.string.imageViewLeft);
				imageViewLeft.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.popup_bouton_left_down));
				
				TextView textViewCenter = (TextView) v.findViewById(R.string.textViewCenter);
				textViewCenter.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.popup_bouton_center_down));

				ImageView imageViewRight = (ImageView) v.findViewById(R.string.imageViewRight);
				imageViewRight.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.popup_bouton_right_down));   
	        }
	        else if(event.getAction() == MotionEvent.ACTION_UP)
	        {
				ImageView imageViewLeft = (ImageView) v.findViewById(R.string.imageViewLeft);
				imageViewLeft.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.popup_bouton_left_up));
				
				TextView textViewCenter = (TextView) v.findViewById(R.string.textViewCenter);
				textViewCenter.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.popup_bouton_center_up));

				ImageView imageViewRight = (ImageView) v.findViewById(R.string.imageViewRight);
				imageViewRight.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.popup_bouton_right_up));
	        	// A null listener is allowed; the button then only changes its look.
	        	if(listener != null)
	        		listener.onClick(v);
	        }
			// Returning true claims the whole gesture, which is what lets this view receive the
			// ACTION_UP that triggers the listener.
			return true;
		}
		
	}

	/**
	 * 
	 * @return le text de l'edittext si elle a ete createe
	 */
	public String getEditTextValue()
	{
		// Returns an empty string when no edit field was built, for example after plain show or
		// when custom content is used.
		return editText != null ? editText.getText().toString() : "";
	}

	/**
	 * @return vaut true si la vue contenant l'EditText a le focus
	 */
	public boolean hasEditTextFocus()
	{
		// False when no edit field exists.
		return editText != null && editText.hasFocus();
	}

	/**
	 * @return le vaut vrai si le text doit etre centre (vaut faux par defaut)
	 */
	public boolean isCenterText()
	{
		return centerText;
	}

	/**
	 * @param centerText true si le text doit etre centre
	 */
	public void setCenterText(boolean centerText)
	{
		// Only show reads this flag, and only for the plain text body, so it must be set before
		// show.
		this.centerText = centerText;
	}

}
