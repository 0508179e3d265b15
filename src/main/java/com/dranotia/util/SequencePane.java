package com.dranotia.util;

import com.dranotia.clientui.MVPanel;
import com.dranotia.clientui.OutputConduit;
import com.dranotia.clientui.VisualProxy;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Ellipse2D;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * A pane in MVP that handles sequencing
 * 
 * @see <{Clientui.MVPanel @link}>
 *
 */

public class SequencePane extends MVPanel
{
	/**
	 * A step in the sequence bar, painted by hand: numbered circle, label, and a checkmark once
	 * complete.
	 */
	static class StepButton extends JToggleButton
		implements ItemListener
	{
		private final SequencePane owner;

		// attributes used to draw the step button
		int _index;
		String _label;
		boolean _active;
		boolean _completed;
		Color _unSelectedColor;
		int _width;
		int _height;
		float _formatWidth=0;
		float _drawPosX=40;
		int _drawXchanged = 0;
		float _drawPosY=0;
		int _titleFontSize=0;
		
		/**
		 * For internal use.
		 */		
		void setActive(boolean isActive)
		{
			_active = isActive;
		}

		/**
		 * For internal use.
		 */		
		boolean getActive()
		{
			return _active;
		}

		/**
		 * For internal use.
		 */		
		void setComplete(boolean isComplete)
		{
			_completed = isComplete;
		}

		/**
		 * For internal use.
		 */		
		boolean getComplete()
		{
			return _completed;
		}

		/**
		 * Draws the step button.
		 *
		 * @param g A <cref>java.awt.Graphics</cref> object used for drawing
		 * the step button.
		 *
		 * @see <{java.awt.Color  @link}>
		 * @see <{java.awt.Graphics2D  @link}>
		 * @see <{java.awt.geom.Ellipse2D  @link}>
		 * @see <{java.awt.Graphics2D#setPaint  @link}>
		 */
		public void paintComponent(Graphics g)
		{
			// Let the parent paint first
			super.paintComponent(g);
			
			// Make things look nicer if we can
			Graphics2D g2 = (Graphics2D)g;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
				RenderingHints.VALUE_ANTIALIAS_ON);
			
			// Draw the circle for the step
			if (_active) {
				// background
				Color bgColor = new Color(0xe0, 0xe0, 0xe0);
				setBackground(bgColor);
				// border
				g2.setPaint(Color.black);
				Ellipse2D ring = new Ellipse2D.Double(8, 17, 23, 23);
				g2.fill(ring);
				// highlight
				Ellipse2D highlight = new Ellipse2D.Double(10, 19, 19, 19);
				Color fillColor = new Color(0xa6, 0xba, 0xfc);
				g2.setPaint(fillColor);
				g2.fill(highlight);
			}
			else {
				setBackground(_unSelectedColor);
				g2.setPaint(Color.white);
				Ellipse2D _ring = new Ellipse2D.Double(8, 17, 23, 23);
				// outline
				g2.draw(_ring);
			}

			if (_active) {
				g2.setPaint(Color.black);	
			}
			else {
				g2.setPaint(Color.white);
			}
			
			// Draw the index first
			Font numFont = new Font("", Font.BOLD, 14);
			g2.setFont(numFont);
			// The number is 1-based while _index stays 0-based.
			g2.drawString(new Integer(_index+1).toString(), 15, 34);
			
			// Draw the label
			if (owner._customizeFont) { // Customize the label font to enable it to
				                        // wrap to two lines
				String OsName = System.getProperty("os.name");
				boolean isMac = OsName.startsWith("Mac OS");
				boolean isCJK = false;
				String localeName = Locale.getDefault().toString().trim();
				if (localeName.equalsIgnoreCase("zh") ||
				    localeName.equalsIgnoreCase("zh_HK") ||
				    localeName.equalsIgnoreCase("ko") ||
				    localeName.equalsIgnoreCase("ja")) {
					isCJK = true;
				}
				
				// For these locales on macOS the label is split on "/" into at most two lines;
				// three or more parts draw nothing.
				if (isCJK && isMac) { // enable the Mac CJK to wrap to two lines
					Font labelFont = new Font((new MVPCheckBox(" ")).getFont().getFontName(),Font.PLAIN, 12);
					g2.setFont(labelFont);
				
					StringTokenizer st = new StringTokenizer(_label, "/");
					List labelTokens = new Vector(2, 1);
					int stringDrawXpos = 40;
				
					while (st.hasMoreTokens()) {
						String label = st.nextToken();
						// A part longer than 8 chars shrinks the font to 11 and moves the text
						// left for every part drawn after it.
						if (label.length() > 8) {
							Font labelFont2 = new Font((new MVPCheckBox(" ")).getFont().getFontName(),Font.PLAIN, 11);
							g2.setFont(labelFont2);
							stringDrawXpos = 31;
				 		}
					 	labelTokens.add(label);
					}
			   	
				   	ListIterator listIt = labelTokens.listIterator();
					switch(labelTokens.size()) {
						case 1: {
							g2.drawString(((String)listIt.next()).trim(), stringDrawXpos, 35);
							break;
					   	}
					   	case 2: {
					   		g2.drawString(((String)listIt.next()).trim(), stringDrawXpos, 17);
							g2.drawString(((String)listIt.next()).trim(), stringDrawXpos, 40);
							break;
					   	}
						default:
							break;
					} // end switch
				} // end Mac CJK
				else {
					// Resets the fitted state each paint so adjustFontSize starts again from the
					// configured size.
					_drawXchanged = 0;
					_titleFontSize = owner._fontSize;
					_drawPosX=40.0F;	
					if (_formatWidth == 0) {
						_formatWidth = getWidth() - 40;
					}
					adjustFontSize();	
					Map descriptor = new HashMap();
					// Plain instead of bold once fitting reached the minimum size and shifted the
					// text.
					if (_drawXchanged > 0) {
						descriptor.put(TextAttribute.FONT, new Font("", Font.PLAIN, _titleFontSize));
					} else {
						descriptor.put(TextAttribute.FONT, new Font("", Font.BOLD, _titleFontSize));
					}
					AttributedString attributedString = new AttributedString(_label, descriptor);
					
					AttributedCharacterIterator paragraph = attributedString.getIterator();
					int paragraphStart = paragraph.getBeginIndex();
					int paragraphEnd = paragraph.getEndIndex();
					FontRenderContext frc = new FontRenderContext(null, false, false);
					LineBreakMeasurer lineMeasurer = new LineBreakMeasurer(paragraph, frc);
					lineMeasurer.setPosition(paragraphStart);
					// Set break width to width of Component.
					// Get lines from lineMeasurer until the entire paragraph has been displayed.
					while (lineMeasurer.getPosition() < paragraphEnd) {
						float drawPosX = _drawPosX;
						// _formatWidth comes from the border's paint, or from the component width
						// before the border has painted once.
						TextLayout layout = lineMeasurer.nextLayout(_formatWidth);
						_drawPosY += layout.getAscent();
						if(layout.isLeftToRight()) {
							drawPosX = _drawPosX;
						} else {
							drawPosX = _formatWidth - layout.getAdvance();
						}
						layout.draw(g2, drawPosX, _drawPosY);
						_drawPosY += layout.getDescent() + layout.getLeading();
					}
				} // end not Mac CJK
			} // end customize font
			else {
				g2.drawString(_label, 40, 35);
			} // end not customize font
							
			// Draw the completed mark
			if (_completed) {				
				int checkmarkStartXPos = 12; //FIXME: These are pretty magic
				int checkmarkStartYPos = 61 + 9; //FIXME: These are pretty magic
				
				g2.setColor(Color.green);

				//draw checkmark
				int x = checkmarkStartXPos;
				int y = checkmarkStartYPos;
				g2.drawLine(x, y, x+10, y+12);
				g2.drawLine(x+10, y+12, x+21, y-11);
			} // end draw completed mark
		} // end paint component
			                        
		/**
		 * Lowers _titleFontSize by one per recursion until the wrapped label is under 50 pixels
		 * high without an overlong word, down to size 9. At 9 it shifts the text left 5 once and
		 * widens the wrap width.
		 */
		private void adjustFontSize()
		{
			Map descriptor = new HashMap();
			descriptor.put(TextAttribute.FONT, new Font("", Font.BOLD, _titleFontSize));
			AttributedString attributedString = new AttributedString(_label, descriptor);
				
			AttributedCharacterIterator paragraph = attributedString.getIterator();
			int paragraphStart = paragraph.getBeginIndex();
			int paragraphEnd = paragraph.getEndIndex();
			int lines = 0;
			float lineHeight=0;
			float descent = 0;
			float leading = 0;
			boolean overFlowFlag=false;
			// Create a new LineMeasurer from the wrapped paragraph and set font for the paragraph FontRenderContext
			LineBreakMeasurer lineMeasurer = new LineBreakMeasurer(paragraph, 
			    new FontRenderContext(null, false, false));
			// Set the lineMeasurer to start at index 0
			lineMeasurer.setPosition(paragraphStart);
			
			while (lineMeasurer.getPosition() < paragraphEnd) {
				// break only at word boundaries within the format width
				TextLayout layout = lineMeasurer.nextLayout(_formatWidth,1000,true);
				if ( layout == null ) { // a word does not fit in the format width
					overFlowFlag = true;
					break;
				}
				lineHeight = layout.getAscent();
				descent = layout.getDescent();
				leading = layout.getLeading();
				lines++;
			}
			// Height is lines of ascent plus descent and leading between them, e.g. 2 lines of
			// ascent 12 with 3+1 gives 28.
			float textHeight = lineHeight*lines+(lines-1)*(descent + leading);
			// height of drawing area minus upper margin and bottom margin is calculated in advance and hard code
			if ((textHeight < 50 && !overFlowFlag) 
			  || _titleFontSize == 9) { // minimum font size is 9
				if (_titleFontSize == 9) {
						if (_drawXchanged < 1) {
						_drawPosX -= 5.0f;
						_drawXchanged++;
					}
						
					// Adds 5 per call at size 9, so the wrap width keeps growing across repaints
					// until the next border paint resets it.
					_formatWidth += 5.0f;	
					
					if (overFlowFlag) {
						lines--; 
					}
				}
					
				// set top margin
				if (lines == 1) {
					// A single line keeps the 35 baseline of the unwrapped label.
					_drawPosY=35-lineHeight; // single line shares the baseline of the unwrapped label
				} else {
					_drawPosY=(50-textHeight)/2 - 1; // starting at the top of the drawing area
				}
						
				return;
			} else {
				_titleFontSize--;
				adjustFontSize();
			}
		}

		/**
		 * Reponse method.  Should only be invoked by internal mechanisms.  If
		 * a step button has been selected.
		 *
		 * @see <{java.awt.event.ItemEvent @link}>
		 * @see <{java.awt.event.ItemEvent#getStateChange @link}>
		 * @see <{SequencePane#callListener @link}>
		 */
		public void itemStateChanged(ItemEvent e)
		{
			// Inform the host that the state of a step button has changed
			switch(e.getStateChange()) {
			case ItemEvent.SELECTED:
				setActive(true);
				repaint();
				// Only selection reaches listeners; deselection only repaints.
				owner.callListener(true, _index);
				break;
			case ItemEvent.DESELECTED:
				setActive(false);
				repaint();
				break;
			}
		}
		
		/**
		 * Constructor that should only be used internally
		 *
		 * @param index
		 *    The location of the step button.
		 * @param label
		 *    The button's label
		 */
		StepButton(SequencePane owner_, int index, String label)
		{
			super();

			owner = owner_;

			// Init the attributes
			_index      = index;
			_label      = label;
			_titleFontSize = owner._fontSize;
				
			// Set the border to make space to draw a dividing line
			setBorder(new Border() {
				public void paintBorder(Component c, Graphics g, int x, int y,
					 int width, int height) 
				{
					// x and y are usually 0, 0
					// paint outselves width and height wide and 2 high
					// vertical position is half of full height
					g.setColor (new Color (0x94, 0xba, 0xde));
					g.fillRect (// x means left side, 0
						0, 
					// y means top, size of hole half, and rect_height is 1
						height/2 - 1,
					// width 
						width,
					// 2 pixels high
						2);
					// The label area starts 40 pixels in, matching the default text x.
					_formatWidth = width-40;
					_width=width;
					_height=height;
				}
				            
				public Insets getBorderInsets(Component c) {
					return new Insets(0, 0, 0, 0);
				}
				
				public boolean isBorderOpaque() {
					return true;
				}
	    	});
			
			// No focus usually and looks better		
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			setFocusPainted(false);
			setFocusable(false);

			// To make it look better and also be cool,
			// lets remember the unselected background color
			_unSelectedColor = getBackground();
			
			// Register to listen for changes so we can draw correctly
			addItemListener(this);
		}
	}

	private int            _selectedIndex=0;
	private int            _fontSize=14;
	private boolean        _customizeFont=false;
	private List<SequencePaneListener> _sequenceListeners =
				new ArrayList<SequencePaneListener>();

	/**
	 * Installs a SequencePaneListener for this object.
	 *
	 * @param listener
	 * @see SequencePaneListener
	 */
	public void addSequencePaneListener(SequencePaneListener listener)
	{
		_sequenceListeners.add(listener);
	}

	/**
	 * Removes a SequencePaneListener from this object.
	 *
	 * @param listener
	 * @see SequencePaneListener
	 */
	public void removeSequencePaneListener(SequencePaneListener listener)
	{
		_sequenceListeners.remove(listener);
	}

	/**
	 * Sets the selected step button.
	 *
	 * @param index
	 *
	 * @see <{javax.swing.SwingUtilities#invokeLater @link}>
	 */
	public void setSelectedIndex(final int index)
	{
		// The index is stored at once while button states change later on the event thread.
		_selectedIndex = index;

		// Use SwingUtilities, since we are goofing with Swing components
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				for (int i=0; i < getComponentCount(); ++i) {
					StepButton button = (StepButton)getComponent(i);
					button.setActive(false);
					button.setSelected(false);
					button.repaint();
				}
				// An out-of-range index throws on the event thread, after all buttons were already
				// cleared.
				StepButton button = (StepButton)getComponent(index);
					button.setSelected(true);
					button.setActive(true);
					button.repaint();
				}
		
		});		
	}

	/**
	 * Enables/disables the step buttons.
	 *
	 * @param stepIndexes
	 * @param enabled
	 */
	public void setEnableStepButtons(int[] stepIndexes, boolean enabled)
	{
		int size = stepIndexes.length;
		for (int i = 0; i < size; ++i) {
			// Indexes are component positions; one out of range throws.
			Component c = getComponent(stepIndexes[i]);
			if (c instanceof StepButton) {
				((StepButton)c).setEnabled(enabled);
				}
			}
	}

	void callListener(boolean selected, int index) 
	{
		// Runs again when the deferred selection below fires SELECTED, but that selects the same
		// index.
		setSelectedIndex(index);
		for (SequencePaneListener l : _sequenceListeners) {
			l.setButtonState(selected);
			l.setButtonIndex(index);
		}
	}
	
	/**
	 * A standard MVPanel response method.
	 *
	 * @param srcobj
	 * @param info
	 * @param eventid
	 */
	public boolean eventOccurred(Object srcobj, Object info, int eventid)
	{
		// Event 10 marks the step named by info complete and 9 clears it; info is a component
		// position as a decimal string.
		if ((eventid == 10 || 
		   (eventid == 9)) &&
		    (info instanceof String)) {
			try {
				StepButton button = 
					(StepButton)getComponent(new Integer((String)info));
				button.setComplete(eventid == 10);

				button.repaint();
			} catch (NumberFormatException e) {
			}
		}
		return super.eventOccurred(srcobj, info, eventid);
	}
	
	/**
	 * A standard MVPanel initialize method.
	 */
	public void initialize()
	{
	}

	/**
	 * Returns the index of the currently selected step
	 *
	 * @return The index of the currently selected step
	 */
	public int getSelectedIndex()
	{
		return _selectedIndex;
	}

	/**
	 * Constructor
	 *
	 * @param conduit
	 * @param stepCount
	 * @param steps
	 */
	public SequencePane(OutputConduit conduit,
										 int           stepCount,
										 Vector        steps)
	{
		super(conduit);

		// Set up the layout for the SequencePane
		setLayout(new GridLayout(1, stepCount));

		// Create a button group 
		ButtonGroup group = new ButtonGroup();

		for (int i=0; i < stepCount; ++i) {
			// Create the buttons for the given index
			Map step = (Map)steps.elementAt(i);
			// "Index" is stored as the button's _index, used for its number and for listeners,
			// while components are looked up by position.
			int index = ((Integer)step.get("Index")).intValue();
	
			// Collect the labels for the given index	
			String label  = "";
			Object labels = step.get("Label");
			Integer fontSize = (Integer) step.get("FontSize");
			// Any step giving "FontSize" sets it and turns on wrapped labels for all steps.
			if (fontSize != null) {
				_fontSize = fontSize.intValue();
				_customizeFont = true;
			}
			
			if (labels instanceof String) {
				label = VisualProxy._labels.getString((String)labels);
			} else if (labels instanceof Vector) {
				Enumeration le = ((Vector)labels).elements();
				int index2=0;
				while (le.hasMoreElements()) {
					String key = (String)le.nextElement();
					if (index2 > 0) {
						// Several label keys are joined with " / ", the separator the macOS CJK
						// path splits on.
						label += " / ";
					}
					label += VisualProxy._labels.getString(key);
					++index2;
				}
			}

			// Finally, add in the button
			StepButton button = new StepButton(this, index, label);
			group.add(button);
			add(button);
		}

		// This call will cause the button to be selected and the state
		// changed listener to be called
		StepButton button = (StepButton)getComponent(0);
			button.setSelected(true);
			button.setActive(true);
			button.repaint();
	}
}
