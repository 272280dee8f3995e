/*
 * Gives SymbolLabels 10x10 bounding boxes and asks LabelMatcher.matchLabel whether each new label
 * fits against the labels already added, the label constraints and the bounds. In the second test,
 * LabelTags set how far apart labels with the same text, the same tag or another tag must stay.
 */
package com.galrodor.map.geomap.layout;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.layout.labeling.LabelConstraint;
import com.galrodor.map.geomap.layout.labeling.LabelMatcher;
import com.galrodor.map.geomap.layout.labeling.LabelTag;
import com.galrodor.map.geomap.layout.street.SymbolLabel;
import org.junit.Test;

/** The rules by which LabelMatcher keeps labels apart. */
public class LabelMatcherTest {

  /** A 10x10 label at (x, y). */
  static SymbolLabel label(String text, LabelTag tag, double x, double y) {
    SymbolLabel label = new SymbolLabel();
    label.init(text, tag);
    label.setBB(x, y, 10, 10);
    return label;
  }

  @Test
  public void labelsMustNotOverlapLabelsConstraintsOrBounds() {
    LabelMatcher matcher = new LabelMatcher();
    matcher.setBounds(new BoundingBox(0, 0, 100, 100));
    matcher.addLabel(label("a", null, 10, 10));
    LabelConstraint symbol = LabelConstraint.allocate();
    symbol.setBB(50, 50, 10, 10);
    matcher.addLabelConstraint(symbol);

    // Against "a" on 10..20: (15, 15) overlaps it and (21, 10) starts past it. (55, 45) reaches
    // into the symbol on 50..60, and (95, 30) runs to 105, past the bound of 100.
    assertFalse(matcher.matchLabel(label("b", null, 15, 15)));
    assertTrue(matcher.matchLabel(label("b", null, 21, 10)));
    assertFalse(matcher.matchLabel(label("b", null, 55, 45)));
    assertFalse(matcher.matchLabel(label("b", null, 95, 30)));
    // After reset, "a" no longer blocks the label at (15, 15).
    matcher.reset();
    assertTrue(matcher.matchLabel(label("b", null, 15, 15)));
  }

  @Test
  public void distancesFollowTheTagOfTheNewLabel() {
    LabelTag tag = new LabelTag();
    tag.init(40, 20, 0);
    LabelTag other = new LabelTag();
    other.init(0, 0, 5);
    LabelMatcher matcher = new LabelMatcher();
    matcher.addLabel(label("x", tag, 0, 0));

    // same tag and text: 40 apart; same tag: 20 apart
    assertFalse(matcher.matchLabel(label("x", tag, 45, 0)));
    assertTrue(matcher.matchLabel(label("x", tag, 55, 0)));
    assertFalse(matcher.matchLabel(label("y", tag, 25, 0)));
    assertTrue(matcher.matchLabel(label("y", tag, 35, 0)));
    // other tag: its own other distance
    assertFalse(matcher.matchLabel(label("x", other, 14, 0)));
    assertTrue(matcher.matchLabel(label("x", other, 16, 0)));
  }
}
