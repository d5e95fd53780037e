import java.awt.Adjustable;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JPanel;
import javax.swing.JScrollBar;

/**
 * Pairs a track panel with a vertical scrollbar choosing the lowest displayed pitch.
 */
class TrackWindow extends JPanel implements AdjustmentListener, MouseWheelListener // combines trackpanel and pitchScrollbar
{
	TrackPanel trackPanel;
	Arranger arranger;
	JScrollBar pitchScrollbar;
	int pitchOffset=60;
	
	public TrackWindow(Arranger arranger)
	{
		this.arranger=arranger;
		arranger.trackWindows.add(this);
		addMouseWheelListener(this);
		pitchScrollbar=new JScrollBar(Adjustable.VERTICAL, pitchOffset, 1, 0, arranger.pitchRange);
		JPanel label=new JPanel();
		label.setBackground(new Color(230,220,230));
		label.setSize(new Dimension(100, 40));
		
		trackPanel=new TrackPanel(this);
		pitchScrollbar.setBackground(Arranger.getColor("yellow", 2));
		pitchScrollbar.addAdjustmentListener(this);
		setLayout(new BorderLayout());
		add(pitchScrollbar,BorderLayout.EAST);
		add(trackPanel,BorderLayout.CENTER);
		add(label,BorderLayout.SOUTH);

	}

	void setPitchOffset(int pitchOffset)
	{
		// Clamps so the visible pitch band never runs past pitchRange; if the available range
		// exceeds it, maxOffset is negative and the offset ends up negative. The scrollbar's thumb
		// follows, so a wheel step shows there too.
		int maxOffset=arranger.pitchRange-arranger.availablePitchRange();
		if (pitchOffset<0)
			pitchOffset=0;
		if (pitchOffset>maxOffset) // scrollbar does this
			pitchOffset=maxOffset;
		this.pitchOffset=pitchOffset;
		pitchScrollbar.setValue(pitchOffset);
		trackPanel.repaint(); // shouldn't happen twice but does: need to block one
	}
	public void adjustmentValueChanged(AdjustmentEvent e) // client for pitchScrollbar notification
	{
		if (e.getSource()==pitchScrollbar)
		{
			setPitchOffset(e.getValue());
		}
	}
	public void mouseWheelMoved(MouseWheelEvent e)
	{
		// Each wheel step moves one pitch, clamped like the scrollbar.
		setPitchOffset(pitchOffset+e.getWheelRotation());
	}
}
