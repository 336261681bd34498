/*
 * Builds the questionnaire from JSON into EligibilitePrequalification items, binds them with the
 * adapter to an ExpandableListView, and clicks rows to check what each level does. Groups and
 * children come from the adapter's own methods, while third-level rows are added into a child's
 * layoutChilds when it is clicked and removed on a second click. The recording callback shows
 * which rows act: competences go to onClickAssistance, those with a urlVideo to
 * onVideoCapableAssistance, and rows without a competence do nothing. The second test rebinds one
 * child view to other items, as the list does when recycling.
 */
package com.dalrotix.sav.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrotix.sav.AppTestBase;
import com.dalrotix.sav.R;
import com.dalrotix.sav.bean.EligibilitePrequalification;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** The questionnaire's three levels: groups, children, and third-level rows inside a child. */
public class ListAssistanceIntegraleAdapterTest extends AppTestBase {

	/**
	 * Codes and video competences reported by the callback, in click order.
	 */
	private final List<String> calls = new ArrayList<String>();

	@Test
	public void levelsAreIndentedAndOnlyCompetencesAct() throws Exception {
		// Two groups: TV, holding the leaf IMG and the child Son, and the leaf group BOX. Son's
		// three rows are CUT, a label-only Info, and LAG with a urlVideo.
		JSONArray json = new JSONArray("[{\"label\":\"TV\",\"subcontent\":["
				+ "{\"competence\":\"IMG\",\"label\":\"Image\"},"
				+ "{\"label\":\"Son\",\"subcontent\":[{\"competence\":\"CUT\",\"label\":\"Coupé\"},{\"label\":\"Info\"},"
				+ "{\"competence\":\"LAG\",\"label\":\"Décalé\",\"urlVideo\":\"boutondartypv://?sightcall=a\"}]}]},"
				+ "{\"competence\":\"BOX\",\"label\":\"Box\"}]");
		List<EligibilitePrequalification> list = new ArrayList<EligibilitePrequalification>();
		for (int i = 0; i < json.length(); i++) {
			list.add(new EligibilitePrequalification(json.getJSONObject(i)));
		}
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ListAssistanceIntegraleAdapter adapter = new ListAssistanceIntegraleAdapter(activity, new ListAssistanceIntegraleAdapter.AssistanceIntegraleInterface() {
			public void refreshList() {
			}

			public void onClickAssistance(String code) {
				calls.add(code);
			}

			public void onVideoCapableAssistance(EligibilitePrequalification prequalif) {
				calls.add("video " + prequalif.getCompetence());
			}
		}, list);
		ExpandableListView listView = new ExpandableListView(activity);
		listView.setAdapter(adapter);
		// Margins are set in dp, so expected values use the density and the same int truncation.
		float density = activity.getResources().getDisplayMetrics().density;

		assertEquals(2, adapter.getGroupCount());
		assertEquals(2, adapter.getChildrenCount(0));
		View group = adapter.getGroupView(0, false, null, listView);
		// Group rows have no left margin, children 20 dp and third-level rows 60 dp.
		assertEquals(0, margin(group));
		assertEquals(activity.getResources().getColor(R.color.gris_category), ((ColorDrawable) group.findViewById(R.id.layoutParent).getBackground()).getColor());
		// A group with subcontent expands on click, while the leaf group BOX reports its
		// competence instead.
		group.findViewById(R.id.layoutParent).performClick();
		assertTrue(listView.isGroupExpanded(0));
		adapter.getGroupView(1, false, null, listView).findViewById(R.id.layoutParent).performClick();
		assertEquals("[BOX]", calls.toString());

		View son = adapter.getChildView(0, 1, true, null, listView);
		assertEquals((int) (20 * density), margin(son));
		LinearLayout third = (LinearLayout) son.findViewById(R.id.layoutChilds);
		// Clicking Son fills its own layoutChilds with its three rows rather than adding list
		// children.
		son.findViewById(R.id.layoutParent).performClick();
		assertEquals(3, third.getChildCount());
		assertEquals("Coupé", ((TextView) third.getChildAt(0).findViewById(R.id.label)).getText().toString());
		assertEquals((int) (60 * density), margin(third.getChildAt(0)));
		for (int i = 0; i < 3; i++) {
			third.getChildAt(i).findViewById(R.id.layoutParent).performClick();
		}
		// Info added nothing, and LAG went to the video callback because of its urlVideo, not to
		// onClickAssistance.
		assertEquals("[BOX, CUT, video LAG]", calls.toString());
		// A second click on Son empties the third level again.
		son.findViewById(R.id.layoutParent).performClick();
		assertEquals(0, third.getChildCount());
	}

	@Test
	public void aRecycledRowShowsOnlyTheThirdLevelOfItsOwnItem() throws Exception {
		// Three children under TV: Son with one row, Wifi with two, and the leaf IMG.
		JSONArray json = new JSONArray("[{\"label\":\"TV\",\"subcontent\":["
				+ "{\"label\":\"Son\",\"subcontent\":[{\"competence\":\"CUT\",\"label\":\"Coupé\"}]},"
				+ "{\"label\":\"Wifi\",\"subcontent\":[{\"competence\":\"W1\",\"label\":\"Lent\"},{\"competence\":\"W2\",\"label\":\"Absent\"}]},"
				+ "{\"competence\":\"IMG\",\"label\":\"Image\"}]}]");
		List<EligibilitePrequalification> list = new ArrayList<EligibilitePrequalification>();
		list.add(new EligibilitePrequalification(json.getJSONObject(0)));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Passes no callback; the test clicks only rows that have subcontent.
		ListAssistanceIntegraleAdapter adapter = new ListAssistanceIntegraleAdapter(activity, null, list);
		ExpandableListView listView = new ExpandableListView(activity);
		listView.setAdapter(adapter);

		View row = adapter.getChildView(0, 0, false, null, listView);
		LinearLayout third = (LinearLayout) row.findViewById(R.id.layoutChilds);
		ImageView chevron = (ImageView) row.findViewById(R.id.imageChevron);
		row.findViewById(R.id.layoutParent).performClick();
		assertEquals(1, third.getChildCount());
		// Rebinding the expanded row to Wifi must clear Son's rows and reset the chevron to down,
		// so the opened state does not carry over.
		adapter.getChildView(0, 1, false, row, listView);
		assertEquals(0, third.getChildCount());
		assertEquals(R.drawable.chevron_down_grey, shadowOf(chevron.getDrawable()).getCreatedFromResId());
		row.findViewById(R.id.layoutParent).performClick();
		assertEquals(2, third.getChildCount());

		// Binding to the leaf and back to Son, then expanding, must show Son's single row, not
		// Wifi's two.
		adapter.getChildView(0, 2, false, row, listView);
		adapter.getChildView(0, 0, false, row, listView);
		row.findViewById(R.id.layoutParent).performClick();
		assertEquals(1, third.getChildCount());
		assertEquals("Coupé", ((TextView) third.getChildAt(0).findViewById(R.id.label)).getText().toString());
	}

	/**
	 * The left margin of the row's layoutMargLeft, which sets the indent of each level.
	 */
	private static int margin(View row) {
		return ((LinearLayout.LayoutParams) row.findViewById(R.id.layoutMargLeft).getLayoutParams()).leftMargin;
	}
}
