package com.dranotia.markvision;

import com.dranotia.util.LabelResourceManager;

class MarkVisionFrame$10
    implements Runnable
{

    public void run()
    {
        // Sets the title without the account suffix: "ProductName - conduit name".
        frame.setTitle((new StringBuilder()).append(LabelResourceManager.getLabelResource("Label").getString("ProductName")).append(" - ").append(frame._conduit.getConduitName()).toString());
    }


    MarkVisionFrame$10(MarkVisionFrame markvisionframe)
    {
        frame = markvisionframe;
    }

    private final MarkVisionFrame frame;
}
