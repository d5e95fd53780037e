import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**This class displays computer standard music notation images in a frame of their own.
 */
public class ScoreView extends JPanel
{
	JFrame frame;
	Image image;
	Point location;

/**
 * Frame size adds room for the 2-pixel inset and the frame decorations around the image.
 */
public ScoreView(Image image, String title) {
	this.image=image;
	frame=new JFrame(title);
	frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	Container contentPane=frame.getContentPane();
	contentPane.setLayout(new BorderLayout());
	contentPane.add(this,BorderLayout.CENTER);
	// An image not yet loaded would report -1 here, so it is loaded first (an ImageIcon waits for it).
	new ImageIcon(image);
	int w=image.getWidth(this), h=image.getHeight(this);
	frame.setSize(new Dimension(w+20, h+50));
	frame.setLocation(100,100); // better to stagger
	frame.setVisible(true);
	
}

public void paintComponent(Graphics g)
{
	g.setColor(Color.white);// helps to differentiate image edge if not?
	Dimension size = getSize();
	g.fillRect(0, 0, size.width, size.height);
	g.setColor(Color.black);
	// Drawn at 2,2 so the outline at the same origin frames it.
	g.drawImage(image, 2, 2, this);
	g.drawRect(2, 2, image.getWidth(this), image.getHeight(this));
}
}
