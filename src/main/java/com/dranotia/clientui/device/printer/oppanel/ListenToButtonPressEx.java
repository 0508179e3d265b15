package com.dranotia.clientui.device.printer.oppanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.Timer;

/**
 * Same click classifier as ListenToButtonPress, but with a 400 ms double-click window, per-button
 * icons and ids 129 and 145.
 */
class ListenToButtonPressEx implements ActionListener,MouseListener
{
    //We need this time based approach for checking  short ,long and double press action.
    Timer click;
    int countPress=0;
    long mousePressTime=0;
    long mouseReleaseTime=0;
    int buttonId=0;
    int checkClick=0;
    Hashtable icons;
    String toolTipString;
    public BaseOpPanel base;
    Hashtable buttonDetails;
    BaseOpPanel.PanelButton panelButton;

    /**
     * The array needs at least five entries, in order: default, short, long, double, rollover. A
     * null entry makes Hashtable.put throw.
     */
    public void populateIconHashtable(ImageIcon []ico)
    {
        icons.put("default",ico[0]);
        icons.put("shortpress",ico[1]);
        icons.put("longpress",ico[2]);
        icons.put("doublepress",ico[3]);
        icons.put("rollover",ico[4]);
    }

    public void setRolloverIcon(ImageIcon ico)
    {
        panelButton.setRolloverIcon(ico);
    }

    public void setIcon(ImageIcon ico)
    {
        panelButton.setIcon(ico);
    }


    public void mouseClicked(MouseEvent me)
    {
    }

    public void mousePressed(MouseEvent me)
    {
        //Storing the time when mouse is pressed
        mousePressTime=System.currentTimeMillis();

    }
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
        // After a double click or a long press the count stays as it is, so the next quick
        // release is treated as a first click.
        if(checkClick!=2 && checkClick!=3)
        {
            countPress++;
        }
    }
    public void mouseEntered(MouseEvent me)
    {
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
     * For id 129, short, long and double report 129, 130 and 131. For id 145 they report 145, 146
     * and 147. Other ids and code 9 do nothing.
     */
    void setclickType(int checkClick)
    {
        this.checkClick=checkClick;

        if(buttonId==129)
        {
            if(this.checkClick==1)
            {
                toolTipString="Short Click";
                // The icons come from populateIconHashtable. If it was never called, the result is
                // null.
                panelButton.pressedButton((ImageIcon)icons.get("shortpress"));
                base.onButtonPress(new Integer(129).toString());
            }
            else if(this.checkClick==3)
            {
                toolTipString="Long Click";
                panelButton.pressedButton((ImageIcon)icons.get("longpress"));
                base.onButtonPress(new Integer(130).toString());
            }
            else if(this.checkClick==2)
            {
                toolTipString="Double Click";
                panelButton.pressedButton((ImageIcon)icons.get("doublepress"));
                base.onButtonPress(new Integer(131).toString());
            }
        }
        else if(buttonId==145)
        {
            if(this.checkClick==1)
            {
                toolTipString="Short Click";
                panelButton.pressedButton((ImageIcon)icons.get("shortpress"));
                base.onButtonPress(new Integer(145).toString());
            }
            else if(this.checkClick==3)
            {
                toolTipString="Long Click";
                panelButton.pressedButton((ImageIcon)icons.get("longpress"));
                base.onButtonPress(new Integer(146).toString());
            }
            else if(this.checkClick==2)
            {
                toolTipString="Double Click";
                panelButton.pressedButton((ImageIcon)icons.get("doublepress"));
                base.onButtonPress(new Integer(147).toString());
            }
        }
    }
    /**
     * The base must be an OpPanelEx. Its buttonKey entry must hold "selectableId", parsable as an
     * int, and "button".
     */
    ListenToButtonPressEx(String buttonKey,BaseOpPanel base)
    {
        //Intialize the timer class with delaying time 400 miliseconde
        click = new Timer(400,this);
        this.base=base;
        icons= new Hashtable();
        buttonDetails= (Hashtable)((OpPanelEx)this.base).buttonHashReal.get(buttonKey.toString()) ;

        buttonId = new Integer(buttonDetails.get("selectableId").toString()).intValue();

        panelButton =  (BaseOpPanel.PanelButton)buttonDetails.get("button");

    }
}
