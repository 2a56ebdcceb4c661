/*
 * Offers four ways to share the same Portuguese invite text: a Facebook feed dialog URL, email,
 * WhatsApp and SMS. Each tap builds the text and hands it to helpers inherited from
 * SideBarActivity, namely openExternalLink, sendEmail and sendSMS. Ids not handled here go to the
 * parent's onClick.
 */
package com.syvaria.padelmode.v1;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.syvaria.padelmode.R;
import com.syvaria.padelmode.support.SideBarActivity;

import java.net.URLEncoder;

public class InviteActivity extends SideBarActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // remove title
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_invite);

        findViewById(R.id.invite_fb).setOnClickListener(this);
        findViewById(R.id.invite_email).setOnClickListener(this);
        findViewById(R.id.invite_whatsapp).setOnClickListener(this);
        findViewById(R.id.invite_sms).setOnClickListener(this);

        // The screen title is a hard-coded string rather than a string resource.
        getTextView(R.id.menu_title).setText("Convidar amigos");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_invite, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without doing anything.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.invite_fb) {

            try {
                // Only name, caption and description are URL-encoded as UTF-8; link, picture and
                // redirect_uri are appended as written. URLEncoder.encode declares a checked
                // exception, hence the try, and any failure is silently ignored.
                String url = "http://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&link=http://www.playfield.example/" + "&picture=https://playfield.example/icon.png" + "&name=" + URLEncoder.encode("Joga nos melhores campos de Futebol, Padel e Tenis", "utf-8") + "&caption=" + URLEncoder.encode("Joga nos melhores campos de Futebol, Padel e Tenis", "utf-8") + "&description=" + URLEncoder.encode("Experimentei a PlayField, uma App que te permite reservar gratuitamente nos melhores campos de Futebol, Padel e Tenis. Acho que vais gostar! Faz download gratuito da App PlayField para iPhone (http://itunes.com/apps/playfield) e Android (https://playfield.example/android). Bons jogos!", "utf-8") + "" + "&redirect_uri=http://www.playfield.example&display=popup";

                openExternalLink(url);
            } catch (Exception e) {

            }


        } else if (v.getId() == R.id.invite_email) {

            sendEmail("Joga nos melhores campos de Futebol, Padel e Tenis", "Experimentei a PlayField, uma App que te permite reservar gratuitamente nos melhores campos de Futebol, Padel e Tenis. Acho que vais gostar! Faz download gratuito da App PlayField para iPhone (http://itunes.com/apps/playfield) e Android (https://playfield.example/android). Bons jogos!");


        } else if (v.getId() == R.id.invite_whatsapp) {

            try {
                String msg = "whatsapp://send?text=" + URLEncoder.encode("Experimentei a PlayField, uma App que te permite reservar gratuitamente nos melhores campos de Futebol, Padel e Tenis. Acho que vais gostar! Faz download gratuito da App PlayField para iPhone (http://itunes.com/apps/playfield) e Android (https://playfield.example/android). Bons jogos!", "utf-8");
                // A false return is read as WhatsApp not being installed, and that is what the
                // error message tells the user.
                boolean worked = openExternalLink(msg);

                if (!worked) {
                    showError("Oops, parece que o Whatsapp nao esta instalado neste dispositivo!");
                }

            } catch (Exception e) {

            }

        } else if (v.getId() == R.id.invite_sms) {

            // The SMS body is the same text used for the WhatsApp message and the email body.
            sendSMS("Experimentei a PlayField, uma App que te permite reservar gratuitamente nos melhores campos de Futebol, Padel e Tenis. Acho que vais gostar! Faz download gratuito da App PlayField para iPhone (http://itunes.com/apps/playfield) e Android (https://playfield.example/android). Bons jogos!");


        } else {
            // The parent handles the remaining clicks, such as the sidebar ones.
            super.onClick(v);
        }
    }
}
