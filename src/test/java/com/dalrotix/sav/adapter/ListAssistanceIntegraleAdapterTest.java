package com.dalrotix.sav.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ExpandableListView;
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

	private final List<String> calls = new ArrayList<String>();

	@Test
	public void levelsAreIndentedAndOnlyCompetencesAct() throws Exception {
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
		ListAssistanceIntegraleAdapter adapter = new ListAssistanceIntegraleAdapter(activity, new ListAssistanceIntegraleAdapter.AssistanceIntergraleInterface() {
			public void refeshList() {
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
		float density = activity.getResources().getDisplayMetrics().density;

		assertEquals(2, adapter.getGroupCount());
		assertEquals(2, adapter.getChildrenCount(0));
		View group = adapter.getGroupView(0, false, null, listView);
		assertEquals(0, margin(group));
		assertEquals(activity.getResources().getColor(R.color.gris_category), ((ColorDrawable) group.findViewById(R.id.layoutParent).getBackground()).getColor());
		group.findViewById(R.id.layoutParent).performClick();
		assertTrue(listView.isGroupExpanded(0));
		adapter.getGroupView(1, false, null, listView).findViewById(R.id.layoutParent).performClick();
		assertEquals("[BOX]", calls.toString());

		View son = adapter.getChildView(0, 1, true, null, listView);
		assertEquals((int) (20 * density), margin(son));
		LinearLayout third = (LinearLayout) son.findViewById(R.id.layoutChilds);
		son.findViewById(R.id.layoutParent).performClick();
		assertEquals(3, third.getChildCount());
		assertEquals("Coupé", ((TextView) third.getChildAt(0).findViewById(R.id.label)).getText().toString());
		assertEquals((int) (60 * density), margin(third.getChildAt(0)));
		for (int i = 0; i < 3; i++) {
			third.getChildAt(i).findViewById(R.id.layoutParent).performClick();
		}
		assertEquals("[BOX, CUT, video LAG]", calls.toString());
		son.findViewById(R.id.layoutParent).performClick();
		assertEquals(0, third.getChildCount());
	}

	private static int margin(View row) {
		return ((LinearLayout.LayoutParams) row.findViewById(R.id.layoutMargLeft).getLayoutParams()).leftMargin;
	}
}
