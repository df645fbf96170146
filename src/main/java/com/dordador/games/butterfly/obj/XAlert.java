/*
 * An AlertDialog subclass with no behaviour of its own. Both its constructor and onCreate only
 * pass through to the platform dialog.
 */
package com.dordador.games.butterfly.obj;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;

public class XAlert extends AlertDialog
{
    public XAlert(Context context)
    {
        super(context);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

}
