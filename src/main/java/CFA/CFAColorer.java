package CFA;

import java.awt.Color;

import common.Colorer;

// The colour picker of the "Set Color" frame: the picked colour goes to the selected channels.
@SuppressWarnings("serial")
public class CFAColorer extends Colorer {

	FluorescenceAnalyzer fa;

	public CFAColorer(FluorescenceAnalyzer fa) {
		this.fa = fa;
	}

	@Override
	protected void colorSelected() {
		for (Channel c : fa.getChannels()) {
			if (c != null) {
				c.color = new Color(selected);
				c.updateImage();
			}
		}
		fa.draw();
	}
}
