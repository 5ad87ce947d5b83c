/*
 * Builds a read-only summary of a tree node's events: its name, event count, the mean on the X
 * channel, and either the mean on Y or, with no Y channel, the X standard deviation. The
 * constructor builds it once, and refresh rebuilds it from the node's current values.
 */
package common;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class StatsBox extends JPanel {

		TreeNode tn;
		JTextField nbox;
		JTextField cbox;
		JTextField xbox;
		JTextField ybox;

		public StatsBox(TreeNode tn) {
			this.tn = tn;
			refresh();
		}

		public void refresh() {
			// Clearing first makes each call replace the components instead of adding a second
			// set.
			removeAll();
			setLayout(new FlowLayout(FlowLayout.LEFT, 1, 1));
			JLabel nlbl = new JLabel("Name:");
			JLabel clbl = new JLabel("Events:");
			JLabel xlbl = new JLabel("Mean "
					+ tn.getSourceFCS().getNames()[tn.getXindex()] + ":");
			JLabel ylbl = null;
			// A Y index of -1 means there is no Y channel, so the fourth column shows the X
			// standard deviation.
			if (tn.getYindex() != -1) {
				ylbl = new JLabel("Mean "
						+ tn.getSourceFCS().getNames()[tn.getYindex()] + ":");
			} else {
				ylbl = new JLabel("s.d. "
						+ tn.getSourceFCS().getNames()[tn.getXindex()] + ":");
			}

			if (tn.getGate() != null)
				nbox = new JTextField(tn.getSourceFCS().getExperiment() + ":"
						+ tn.getGate().name);
			else
				nbox = new JTextField(tn.getSourceFCS().getExperiment());
			cbox = new JTextField(tn.getPoints().size() + "");
			// One decimal place, so 12.345 shows as 12.3.
			xbox = new JTextField(String.format("%3.1f", tn.getAverageX()));
			if (tn.getYindex() != -1) {
				ybox = new JTextField(String.format("%3.1f", tn.getAverageY()));
			} else {
				ybox = new JTextField(String.format("%3.1f", tn.getSdX()));
			}
			Font f = new Font("Calibri", Font.PLAIN, 10);
			nlbl.setFont(f);
			nbox.setFont(f);
			clbl.setFont(f);
			cbox.setFont(f);
			xlbl.setFont(f);
			xbox.setFont(f);
			ylbl.setFont(f);
			ybox.setFont(f);
			nbox.setEditable(false);
			cbox.setEditable(false);
			xbox.setEditable(false);
			ybox.setEditable(false);

			Dimension nd = new Dimension(145, 15);
			nlbl.setPreferredSize(nd);
			nbox.setPreferredSize(nd);
			Dimension cd = new Dimension(50, 15);
			clbl.setPreferredSize(cd);
			cbox.setPreferredSize(cd);
			Dimension xd = new Dimension(60, 15);
			xlbl.setPreferredSize(xd);
			xbox.setPreferredSize(xd);
			Dimension yd = new Dimension(60, 15);
			ylbl.setPreferredSize(yd);
			ybox.setPreferredSize(yd);
			// FlowLayout places components in add order, so all four labels come before the four
			// boxes.
			add(nlbl);
			add(clbl);
			add(xlbl);
			add(ylbl);
			add(nbox);
			add(cbox);
			add(xbox);
			add(ybox);

		}
	}
