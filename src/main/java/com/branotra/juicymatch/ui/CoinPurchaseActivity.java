/*
 * Runs the coin store screen: it shows bundled or server-provided coin packs, collects billing
 * name and country, and drives a coin order from request through browser checkout to a final
 * state. A purchase is first saved locally as a request keyed by user id, then posted; once the
 * server returns an order, the stored request is replaced by the order id. On resume, wallet sync
 * recovers any saved request or rechecks any saved order, and a five-second poll keeps checking an
 * unfinished active order while the screen is in the foreground. Every network callback re-checks
 * that the activity is alive and the signed-in user has not changed before touching state.
 */
package com.branotra.juicymatch.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.branotra.juicymatch.R;
import com.branotra.juicymatch.account.AccountWallet;
import com.branotra.juicymatch.account.PlayerApi;
import com.branotra.juicymatch.database.DatabaseHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class CoinPurchaseActivity extends AppCompatActivity {
    /**
     * Request code passed to startActivityForResult when opening AccountActivity from the Account
     * button or from buy().
     */
    private static final int ACCOUNT = 501;
    /**
     * Main-looper handler, so poll runs on the UI thread and can touch views and state directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PlayerApi api;
    /**
     * Per-device store for pending purchase state and saved billing fields; every entry is read
     * and written through key(), so each user id has its own set.
     */
    private SharedPreferences pending;
    private TextView balance, account, status;
    private LinearLayout packages, paymentPanel;
    private EditText firstName, lastName;
    private AutoCompleteTextView country;
    /**
     * Starts empty, is filled from the bundled asset in onCreate, and is replaced by the server
     * list only when that list is non-empty.
     */
    private JSONArray catalog = new JSONArray();
    /**
     * Hostnames the server allows for checkout URLs; it may become null if the catalog response
     * lacks the field, which openCheckout tolerates.
     */
    private JSONArray checkoutHosts = new JSONArray();
    /**
     * The order currently shown in the payment panel; it is null when there is none or the last
     * known state is finished.
     */
    private JSONObject activeOrder;
    /**
     * enabled mirrors the server's paymentsEnabled flag; busy is true while an order request is in
     * flight and both disables the buy buttons and blocks new requests; foreground gates the poll
     * loop.
     */
    private boolean enabled=false, busy=false, foreground=false;
    /**
     * User id whose billing fields and order state are on screen; refresh() compares it with the
     * session to detect an account switch.
     */
    private String currentOwner="";

    @Override protected void onCreate(Bundle saved){
        setTheme(R.style.Theme_JuicyMatch);
        super.onCreate(saved);
        api=new PlayerApi(this); pending=getSharedPreferences("checkout_pending_v2",MODE_PRIVATE);
        LinearLayout body=CommerceUi.screen(this,"Buy Coins");
        LinearLayout summary=CommerceUi.panel(this); body.addView(summary,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        balance=CommerceUi.text(this,"",25,true); balance.setId(R.id.coin_store_balance); summary.addView(balance);
        account=CommerceUi.text(this,"",14,false); account.setId(R.id.coin_store_account); summary.addView(account);
        CommerceUi.gap(this,summary,12); Button accountBtn=CommerceUi.button(this,"Account"); accountBtn.setId(R.id.coin_store_sign_in);
        accountBtn.setOnClickListener(v->startActivityForResult(new Intent(this,AccountActivity.class),ACCOUNT));
        LinearLayout actionRow=new LinearLayout(this); actionRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams accountParams=new LinearLayout.LayoutParams(0,CommerceUi.dp(this,48),1); accountParams.rightMargin=CommerceUi.dp(this,10);
        actionRow.addView(accountBtn,accountParams);
        Button historyBtn=CommerceUi.button(this,"History"); historyBtn.setId(R.id.coin_store_history);
        historyBtn.setContentDescription("Purchase history"); historyBtn.setOnClickListener(v->startActivity(new Intent(this,PurchaseHistoryActivity.class)));
        actionRow.addView(historyBtn,new LinearLayout.LayoutParams(0,CommerceUi.dp(this,48),1));
        summary.addView(actionRow);
        CommerceUi.gap(this,body,17); status=CommerceUi.text(this,"Loading coin packs…",17,true); status.setId(R.id.coin_store_status); body.addView(status); CommerceUi.gap(this,body,12);
        LinearLayout profilePanel=CommerceUi.panel(this); body.addView(profilePanel,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        profilePanel.addView(CommerceUi.text(this,"Billing details",16,true)); CommerceUi.gap(this,profilePanel,8);
        LinearLayout nameRow=new LinearLayout(this); nameRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout firstColumn=new LinearLayout(this); firstColumn.setOrientation(LinearLayout.VERTICAL);
        firstColumn.addView(CommerceUi.text(this,"First name",14,true));
        firstName=nameField("Given name",R.id.coin_store_first_name); firstColumn.addView(firstName,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,CommerceUi.dp(this,50)));
        LinearLayout lastColumn=new LinearLayout(this); lastColumn.setOrientation(LinearLayout.VERTICAL);
        lastColumn.addView(CommerceUi.text(this,"Last name",14,true));
        lastName=nameField("Family name",R.id.coin_store_last_name); lastColumn.addView(lastName,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,CommerceUi.dp(this,50)));
        LinearLayout.LayoutParams firstParams=new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1); firstParams.rightMargin=CommerceUi.dp(this,10);
        nameRow.addView(firstColumn,firstParams); nameRow.addView(lastColumn,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
        profilePanel.addView(nameRow); CommerceUi.gap(this,profilePanel,10);
        profilePanel.addView(CommerceUi.text(this,"Billing country",14,true));
        country=new AutoCompleteTextView(this); country.setSingleLine(true); country.setTextColor(CommerceUi.INK); country.setHint("Choose your billing country"); country.setContentDescription("Billing country"); country.setThreshold(1);
        // Labels take the form "CODE — English name" and are sorted, so the list is ordered by
        // code; billingCountry() accepts exactly this form.
        ArrayList<String> names=new ArrayList<>(); for(String code:Locale.getISOCountries()) names.add(code+" — "+new Locale("",code).getDisplayCountry(Locale.ENGLISH));
        Collections.sort(names); country.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_dropdown_item_1line,names));
        profilePanel.addView(country,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,CommerceUi.dp(this,52)));
        profilePanel.addView(CommerceUi.text(this,"Use your name and country for your payment’s billing details.",12,false)); CommerceUi.gap(this,body,14);
        packages=new LinearLayout(this); packages.setOrientation(LinearLayout.VERTICAL); body.addView(packages);
        paymentPanel=new LinearLayout(this); paymentPanel.setOrientation(LinearLayout.VERTICAL); paymentPanel.setVisibility(View.GONE); body.addView(paymentPanel);
        CommerceUi.gap(this,body,12); body.addView(CommerceUi.text(this,"Payments open in your browser. Return to Juicy Match to check your coins after paying.",12,false));
        // The bundled asset is read as a fallback catalog; any read or parse error is ignored,
        // leaving the catalog empty until the server responds.
        try(InputStream in=getAssets().open("coin-packages.json"); ByteArrayOutputStream buffer=new ByteArrayOutputStream()){byte[] temp=new byte[4096];int read;while((read=in.read(temp))!=-1)buffer.write(temp,0,read); catalog=new JSONObject(buffer.toString("UTF-8")).getJSONArray("packages");} catch(Exception ignored){}
        renderPackages(); updateSummary();
    }

    /**
     * Removing pending callbacks before posting keeps a single poll chain even if onResume runs
     * again.
     */
    @Override protected void onResume(){ super.onResume(); foreground=true; refresh(); handler.removeCallbacks(poll); handler.postDelayed(poll,5000); }
    @Override protected void onPause(){ foreground=false; handler.removeCallbacks(poll); super.onPause(); }
    /**
     * Scopes a preference name to the current session user, e.g. "order" for user "u1" becomes
     * "order:u1".
     */
    private String key(String name){ return name+":"+api.session().userId(); }
    private EditText nameField(String hint,int id){ EditText field=new EditText(this); field.setId(id); field.setSingleLine(true); field.setTextSize(16); field.setTextColor(CommerceUi.INK); field.setHint(hint); field.setContentDescription(hint.equals("Given name")?"Billing first name":"Billing last name"); field.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PERSON_NAME|InputType.TYPE_TEXT_FLAG_CAP_WORDS); return field; }

    private boolean alive(){ return !isFinishing()&&!isDestroyed(); }

    /**
     * Called on each resume and when the wallet needs refreshing; it resets per-user UI, reloads
     * the catalog, and recovers pending work.
     */
    private void refresh(){
        if(!alive()) return;
        String owner=api.session().userId();
        // On a user change, in-memory order state and the payment panel are cleared and the
        // billing fields are reloaded from that user's saved values.
        if(!owner.equals(currentOwner)){
            currentOwner=owner; busy=false; activeOrder=null; paymentPanel.removeAllViews(); paymentPanel.setVisibility(View.GONE);
            firstName.setText(pending.getString(key("billing_first_name"),"")); lastName.setText(pending.getString(key("billing_last_name"),""));
            String saved=pending.getString(key("billing_country"),"");
            country.setText(saved.isEmpty()?"":saved+" — "+new Locale("",saved).getDisplayCountry(Locale.ENGLISH),false);
        }
        // Drops the active order if the saved order id has changed or been cleared, or if the
        // order has reached a final state.
        if(activeOrder!=null&&(!activeOrder.optString("id").equals(pending.getString(key("order"),""))||finished(activeOrder))){activeOrder=null;renderActive();}
        updateSummary();
        // A failed catalog fetch disables buying, while a successful one that lacks packages keeps
        // the current catalog.
        api.catalog(new PlayerApi.Callback(){@Override public void success(JSONObject response){ if(!alive()) return; enabled=response.optBoolean("paymentsEnabled",false); checkoutHosts=response.optJSONArray("checkoutHosts"); JSONArray serverCatalog=response.optJSONArray("packages"); if(serverCatalog!=null&&serverCatalog.length()>0) catalog=serverCatalog; status.setText(enabled?"Choose your coin pack":"Coin purchases are temporarily unavailable."); renderPackages(); } @Override public void failure(String code,String message){ if(!alive()) return; enabled=false; status.setText("Unable to reach the store. Please try again."); renderPackages(); }});
        // After the wallet syncs, a saved request takes priority over a saved order id; the
        // request must be resolved into an order before that order can be checked.
        if(api.session().isSignedIn()) AccountWallet.sync(this,new PlayerApi.Callback(){@Override public void success(JSONObject response){ if(!alive()) return; updateSummary(); if(pending.contains(key("request"))) recoverRequest(); else { String id=pending.getString(key("order"),""); if(!id.isEmpty()) checkOrder(id,false,false); } } @Override public void failure(String code,String message){ if(!alive()) return; status.setText(message); updateSummary(); }});
    }

    /**
     * The count is clamped to zero and shown with US grouping, so 12500 is displayed as "12,500"
     * and a negative count as "0".
     */
    private void updateSummary(){ balance.setText("Your coins: "+NumberFormat.getIntegerInstance(Locale.US).format(Math.max(0,DatabaseHelper.getInstance(this).getItemCount("Coin")))); account.setText(api.session().isSignedIn()?api.session().email():"Sign in to keep your coins with your account."); }

    /**
     * Entries that are not objects, or whose coins or amountMinor are not positive, are skipped.
     * The price is derived from minor units, e.g. amountMinor 499 becomes "$4.99".
     */
    private void renderPackages(){ packages.removeAllViews(); for(int i=0;i<catalog.length();i++){ JSONObject item=catalog.optJSONObject(i); if(item==null) continue; int coins=item.optInt("coins"); int cents=item.optInt("amountMinor"); if(coins<=0||cents<=0) continue; LinearLayout row=CommerceUi.panel(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); TextView label=CommerceUi.text(this,NumberFormat.getIntegerInstance(Locale.US).format(coins)+" coins",22,true); row.addView(label,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1)); String price=String.format(Locale.US,"$%.2f",cents/100.0); Button buy=CommerceUi.button(this,price); buy.setEnabled(enabled&&!busy); buy.setAlpha(enabled&&!busy?1f:.65f); buy.setContentDescription("Buy "+coins+" coins for "+price); buy.setOnClickListener(v->buy(item)); row.addView(buy,new LinearLayout.LayoutParams(CommerceUi.dp(this,125),CommerceUi.dp(this,52))); packages.addView(row,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT)); CommerceUi.gap(this,packages,10);} }

    /**
     * Returns the two-letter ISO code only if the input is a bare code or exactly matches its
     * dropdown label, case-insensitively. For example, "de" and "DE — Germany" give "DE", while
     * "Germany" gives "" because its prefix "GE" matches neither form.
     */
    private String billingCountry(){ String value=country.getText().toString().trim(); if(value.length()<2)return""; String code=value.substring(0,2).toUpperCase(Locale.US); if(Arrays.asList(Locale.getISOCountries()).contains(code)){String canonical=code+" — "+new Locale("",code).getDisplayCountry(Locale.ENGLISH);if(value.length()==2||value.equalsIgnoreCase(canonical))return code;}return""; }

    /**
     * The checks run in order: not busy and enabled, signed in, wallet initialized, and no request
     * already waiting. A saved request is recovered rather than sent as a new purchase.
     */
    private void buy(JSONObject item){ if(busy||!enabled) return; if(!api.session().isSignedIn()){startActivityForResult(new Intent(this,AccountActivity.class),ACCOUNT);return;} if(!AccountWallet.initialized(this)){status.setText("Please refresh your account items first.");refresh();return;} if(pending.contains(key("request"))){recoverRequest();return;} String first=firstName.getText().toString().trim(); String last=lastName.getText().toString().trim();
        // The request, with a fresh requestId, is saved with commit() before it is posted. If the
        // response is lost, recoverRequest() can then look the order up by that id, and if saving
        // fails nothing is sent.
        if(first.isEmpty()){status.setText("Enter your first name for billing.");firstName.setError("Enter your first name");firstName.requestFocus();return;} if(last.isEmpty()){status.setText("Enter your last name for billing.");lastName.setError("Enter your last name");lastName.requestFocus();return;} String code=billingCountry(); if(code.isEmpty()){status.setText("Choose your billing country before continuing.");country.requestFocus();country.showDropDown();return;} try{JSONObject body=new JSONObject();body.put("packageId",item.getString("id"));body.put("requestId",UUID.randomUUID().toString());body.put("billingCountry",code);body.put("expectedAmountMinor",item.getInt("amountMinor"));body.put("buyerFirstName",first);body.put("buyerLastName",last);if(!pending.edit().putString(key("request"),body.toString()).putString(key("billing_first_name"),first).putString(key("billing_last_name"),last).putString(key("billing_country"),code).commit())throw new IllegalStateException();submit(body,true);}catch(Exception error){status.setText("Unable to save this purchase. Please try again.");}}

    /**
     * The owner is captured before the call so that a reply arriving after an account switch is
     * ignored. On success the order id replaces the saved request; on failure the request is kept
     * and a recovery button is shown.
     */
    private void submit(JSONObject body,boolean openCheckout){ busy=true; renderPackages(); status.setText("Preparing your secure checkout…"); String owner=api.session().userId(); api.post("/v1/coin-orders",body,new PlayerApi.Callback(){@Override public void success(JSONObject response){ if(!alive()||!owner.equals(api.session().userId())) return;busy=false;JSONObject order=response.optJSONObject("order");if(order!=null&&order.optString("id").length()>0)pending.edit().putString(key("order"),order.optString("id")).remove(key("request")).commit();acceptOrder(owner,response,openCheckout);} @Override public void failure(String code,String message){ if(!alive()||!owner.equals(api.session().userId())) return; busy=false; status.setText(message+" Check this purchase before trying again."); renderRecovery(); renderPackages(); }}); }

    /**
     * Looks up the server order created from the saved requestId. ORDER_NOT_FOUND means no order
     * exists, so the request is discarded; any other failure keeps it and shows the recovery
     * button. A missing or unreadable saved request fails before busy is set.
     */
    private void recoverRequest(){ if(busy) return; try{ JSONObject pendingRequest=new JSONObject(pending.getString(key("request"),"{}")); String id=pendingRequest.getString("requestId"); String owner=api.session().userId(); busy=true; renderPackages(); api.get("/v1/coin-orders/by-request/"+id,new PlayerApi.Callback(){@Override public void success(JSONObject response){if(!alive()||!owner.equals(api.session().userId()))return;busy=false;JSONObject order=response.optJSONObject("order");if(order!=null)pending.edit().putString(key("order"),order.optString("id")).remove(key("request")).commit();acceptOrder(owner,response,false);} @Override public void failure(String code,String message){if(!alive()||!owner.equals(api.session().userId()))return;busy=false;if(code.equals("ORDER_NOT_FOUND")){pending.edit().remove(key("request")).commit();paymentPanel.removeAllViews();paymentPanel.setVisibility(View.GONE);status.setText("This purchase was not created. Choose a coin pack to try again.");}else{status.setText(message);renderRecovery();}renderPackages();}}); }catch(Exception e){status.setText("Unable to read this purchase. Refresh your account.");} }
    /**
     * Replaces the payment panel with a single button that retries recoverRequest().
     */
    private void renderRecovery(){paymentPanel.removeAllViews();paymentPanel.setVisibility(View.VISIBLE);Button check=CommerceUi.button(this,"Check this purchase");check.setOnClickListener(v->recoverRequest());paymentPanel.addView(check,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,CommerceUi.dp(this,48)));CommerceUi.gap(this,paymentPanel,14);}

    /**
     * A state that appears in neither this list nor finished() keeps the panel visible but shows
     * no action buttons, and the poll loop does not check it.
     */
    private boolean unfinished(JSONObject order){String state=order.optString("state");return state.equals("CREATING")||state.equals("UNKNOWN")||state.equals("PENDING");}
    private boolean finished(JSONObject order){String state=order.optString("state");return state.equals("PAID")||state.equals("FAILED")||state.equals("REFUND");}
    /**
     * With resume set to true, it posts an empty body to the resume endpoint; otherwise it only
     * fetches the order. The busy flag prevents overlapping checks from buttons, the poll, and
     * sync.
     */
    private void checkOrder(String orderId,boolean resume,boolean openCheckout){ if(busy||orderId.isEmpty())return;busy=true;renderPackages();String owner=api.session().userId();PlayerApi.Callback callback=new PlayerApi.Callback(){@Override public void success(JSONObject response){if(!alive()||!owner.equals(api.session().userId()))return;busy=false;acceptOrder(owner,response,openCheckout);}@Override public void failure(String code,String message){if(!alive()||!owner.equals(api.session().userId()))return;busy=false;status.setText(message);renderPackages();}};if(resume)api.post("/v1/coin-orders/"+orderId+"/resume",new JSONObject(),callback);else api.get("/v1/coin-orders/"+orderId,callback);}
    /**
     * The wallet result is applied before the order state is read. A finished order clears the
     * saved order id only when it matches, since "order:"+owner equals key("order") after the
     * owner check. The browser opens only on request, for a PENDING order with a non-null
     * checkoutUrl.
     */
    private void acceptOrder(String owner,JSONObject result,boolean openCheckout){ if(!alive()||!owner.equals(api.session().userId()))return;try{AccountWallet.apply(this,owner,result);JSONObject order=result.getJSONObject("order");if(finished(order)){String key="order:"+owner;if(order.optString("id").equals(pending.getString(key,"")))pending.edit().remove(key).commit();activeOrder=null;status.setText(enabled?"Choose your coin pack":"Coin purchases are temporarily unavailable.");}else activeOrder=order;updateSummary();renderActive();renderPackages();String message=result.optString("message","");if(!message.isEmpty())status.setText(message);if(openCheckout&&activeOrder!=null&&activeOrder.optString("state").equals("PENDING")&&!activeOrder.isNull("checkoutUrl"))openCheckout(activeOrder.optString("checkoutUrl"));}catch(Exception e){status.setText("Unable to refresh this payment. Check it again.");renderPackages();}}
    /**
     * The panel is hidden when there is no active order or it is finished. "Continue checkout"
     * calls resume and opens the returned URL; "Check payment" only refreshes the state.
     */
    private void renderActive(){paymentPanel.removeAllViews();if(activeOrder==null||finished(activeOrder)){paymentPanel.setVisibility(View.GONE);return;}paymentPanel.setVisibility(View.VISIBLE);String id=activeOrder.optString("id");TextView title=CommerceUi.text(this,"Your payment is being checked",19,true);paymentPanel.addView(title);CommerceUi.gap(this,paymentPanel,10);if(unfinished(activeOrder)){Button check=CommerceUi.button(this,"Check payment");check.setOnClickListener(v->checkOrder(id,false,false));paymentPanel.addView(check,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,CommerceUi.dp(this,46)));CommerceUi.gap(this,paymentPanel,8);Button checkout=CommerceUi.button(this,"Continue checkout");checkout.setOnClickListener(v->checkOrder(id,true,true));paymentPanel.addView(checkout,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,CommerceUi.dp(this,46)));}CommerceUi.gap(this,paymentPanel,15);} 
    // Only https URLs without user info on a server-listed checkout host are opened.
    private void openCheckout(String rawUrl){ try{ Uri uri=Uri.parse(rawUrl); boolean trusted=false; for(int i=0;checkoutHosts!=null&&i<checkoutHosts.length();i++) if(checkoutHosts.optString(i).equalsIgnoreCase(uri.getHost())) trusted=true; if(!"https".equalsIgnoreCase(uri.getScheme())||uri.getUserInfo()!=null||!trusted)throw new IllegalArgumentException(); startActivity(new Intent(Intent.ACTION_VIEW,uri)); }catch(Exception e){status.setText("Unable to open checkout. Make sure a web browser is available, then try Continue checkout.");} }

    /**
     * Reschedules itself every five seconds. When the screen is not in the foreground it returns
     * without reposting, and onPause also removes it. It checks the order only when nothing is in
     * flight, a user is signed in, and the active order is unfinished.
     */
    private final Runnable poll=new Runnable(){@Override public void run(){if(!foreground)return;if(!busy&&api.session().isSignedIn()&&activeOrder!=null&&unfinished(activeOrder))checkOrder(activeOrder.optString("id"),false,false);handler.postDelayed(this,5000);}};
}
