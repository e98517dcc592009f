package com.inet.adhoc.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.inet.adhoc.base.page.PageType;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the client against the server stand-in that asks for HTTP basic authentication; the user logs in.
 */
public class HttpAuthTest extends WizardTestSupport
{
    private boolean asked;

    @BeforeClass
    public static void startServer() throws Exception
    {
        startServer( "user:secret" );
    }

    @Override
    @Before
    public void start() throws Exception
    {
        // The handler is registered before the superclass connects, because the login dialog opens
        // during that connect.
        onDialog( HttpAuthPanel.class, this::logIn );
        super.start();
    }

    private void logIn( HttpAuthPanel panel )
    {
        find( panel, JTextField.class, c -> true ).setText( "user" );
        JPasswordField password = find( panel, JPasswordField.class, c -> true );
        password.setText( "secret" );
        asked = true;
        // Posting the action event on the password field submits the dialog as Enter would.
        password.postActionEvent();
    }

    @Test
    public void login() throws Exception
    {
        assertTrue( asked );
        assertEquals( PageType.Report, wizard.getCurrentPageComponent().getPageType() );
        HttpAuthPanel.install( client ); // a new authenticator asks the user on its first request
        onDialog( HttpAuthPanel.class, this::logIn );
        // Called on the test thread, so the dialog it opens can be answered on the event thread by
        // the handler registered just above.
        PasswordAuthentication login = Authenticator.requestPasswordAuthentication( "localhost", null, port, "http", "stand-in", "basic" );
        assertEquals( "user", login.getUserName() );
    }
}
