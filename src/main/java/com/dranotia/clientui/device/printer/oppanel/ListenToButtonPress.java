package com.dranotia.clientui.device.printer.oppanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Hashtable;

import javax.swing.Timer;

/**
 * Turns presses on one button into short, long or double clicks using a 200 ms Timer, then reports
 * a selectable id derived from the button's id.
 */
class ListenToButtonPress implements ActionListener,MouseListener
{
    //We need this time based approach for checking  short ,long and double press action.
    Timer click;
    int countPress=0;
    long mousePressTime=0;
    long mouseReleaseTime=0;
    int buttonId=0;
    int checkClick=0;
    String toolTipString;
    public BaseOpPanel base;
    Hashtable buttonDetails;
    BaseOpPanel.PanelButton panelButton;

    public void mouseClicked(MouseEvent me)
    {
    }

    public void mousePressed(MouseEvent me)
    {
        //Storing the time when mouse is pressed
        mousePressTime=System.currentTimeMillis();

    }
    /**
     * A hold longer than 3000 ms counts as long. A first quick release starts the timer. A second
     * release before the timer fires counts as double, and the timer firing counts as short.
     */
    public void mouseReleased(MouseEvent med)
    {
        //Storing the time when mouse is released

        mouseReleaseTime=System.currentTimeMillis();

        //Computing the diffrence in the time to see if it is a long press, longer than 3000 milliseconds
        if(mouseReleaseTime-mousePressTime>3000)
        {
            //Make the click as the combination click as long Click
            setclickType(3);
        }
        else if(countPress==0)
        {
            //Mark the click as idle until the timer decides between short and double click
            setclickType(9);

            //Start with the click timer.
            click.start();
        }
        else if(countPress==1)
        {
            //Stop the timer click as it is double click
            click.stop();
            //Make the click as the combination click as double  Click
            setclickType(2);
            //Reset the click count
            countPress=0;
        }
        // Because countPress is zeroed in the double-click branch, this check leaves it at 0 after
        // a double click. After a long press it is not incremented either, so the next quick release
        // is treated as a first click.
        if(checkClick!=2 && checkClick!=3)
        {
            countPress++;
        }
    }
    public void mouseEntered(MouseEvent me)
    {
        // The tooltip shows the type of the last click, and is null until the first one.
        panelButton.setToolTipText(toolTipString);
    }
    public void mouseExited(MouseEvent me)
    {
    }
    public void actionPerformed(ActionEvent ae)
    {
        //Make the click as the combination click as Short ( Fired )
        setclickType(1);
        click.stop();
        countPress=0;
    }
    /**
     * Type codes: 1 is short, 2 is double, 3 is long, and 9 means pending, which does nothing.
     * Only ids 146 and 130 report anything.
     */
    void setclickType(int checkClick)
    {
        this.checkClick=checkClick;

        // For id 146, short, long and double report 145, 146 and 147. For id 130 they report 129,
        // 130 and 131.
        if(buttonId==146)
        {
            if(this.checkClick==1)
            {
                toolTipString="Short Click";
                panelButton.pressedButton(OpPanelTx._buttonShortClick);
                base.onButtonPress(new Integer(145).toString());
            }
            else if(this.checkClick==3)
            {
                toolTipString="Long Click";
                panelButton.pressedButton(OpPanelTx._buttonLongClick);
                base.onButtonPress(new Integer(146).toString());
            }
            else if(this.checkClick==2)
            {
                toolTipString="Double Click";
                panelButton.pressedButton(OpPanelTx._buttonDoubleClick);
                base.onButtonPress(new Integer(147).toString());
            }
        }
        else if(buttonId==130)
        {
            if(this.checkClick==1)
            {
                toolTipString="Short Click";
                panelButton.pressedButton(OpPanelTx._buttonShortClick);
                base.onButtonPress(new Integer(129).toString());
            }
            else if(this.checkClick==3)
            {
                toolTipString="Long Click";
                panelButton.pressedButton(OpPanelTx._buttonLongClick);
                base.onButtonPress(new Integer(130).toString());
            }
            else if(this.checkClick==2)
            {
                toolTipString="Double Click";
                panelButton.pressedButton(OpPanelTx._buttonDoubleClick);
                base.onButtonPress(new Integer(131).toString());
            }
        }
    }
    /**
     * The base must be an OpPanelTx, or the cast fails. The buttonKey entry must hold
     * "selectableId", parsable as an int, and "button".
     */
    ListenToButtonPress(String buttonKey,BaseOpPanel base)
    {
        //Intialize the timer class with delaying time 200 miliseconde
        click = new Timer(200,this);
        this.base=base;
        buttonDetails= (Hashtable)((OpPanelTx)this.base).buttonHashReal.get(buttonKey.toString()) ;

        buttonId = new Integer(buttonDetails.get("selectableId").toString()).intValue();

        panelButton =  (BaseOpPanel.PanelButton)buttonDetails.get("button");
    }
}
