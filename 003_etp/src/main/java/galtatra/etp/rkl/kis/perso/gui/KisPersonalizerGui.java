/*
 * Runs a Swing window that loads an applet package onto a smart card in a chosen reader and
 * personalizes it with keys held in a network HSM. The constructor reads perso.settings and fills
 * the widgets. main then starts two threads: StatusThread, which polls the shared currentStatus
 * field, and AppInitThread, which connects to the HSM and derives the session keys. Each press of
 * the personalize button starts a PersonalizationThread that loads, installs and personalizes the
 * applet. Every worker and the personalizer callback report progress only by writing
 * currentStatus, and StatusThread turns that value into enabled controls and on-screen messages.
 */
package galtatra.etp.rkl.kis.perso.gui;

import galtatra.etp.common.ConsoleLogger;
import galtatra.etp.common.Pair;
import galtatra.etp.common.Util;
import galtatra.etp.common.crypto.SecurityLevel;
import galtatra.etp.common.crypto.payshield9000.IPayShield9000;
import galtatra.etp.common.crypto.payshield9000.PayShield9000CommandError;
import galtatra.etp.common.crypto.payshield9000.PayShield9000Connector;
import galtatra.etp.common.crypto.payshield9000.PayShield9000Key;
import galtatra.etp.common.crypto.payshield9000.net.RealHsmBase;
import galtatra.etp.common.smartcard.glogalplatform.DomainKeysProvider;
import galtatra.etp.common.smartcard.glogalplatform.GpCardInfo;
import galtatra.etp.common.smartcard.glogalplatform.GpCardKeysInfo;
import galtatra.etp.common.smartcard.glogalplatform.ICardKeysProvider;
import galtatra.etp.common.smartcard.glogalplatform.ISecureChannel;
import galtatra.etp.common.smartcard.glogalplatform.SecureChannelWithPayShield9000;
import galtatra.etp.common.smartcard.reader.SmartCardReader;
import galtatra.etp.common.smartcard.reader.SmartCardReaderException;
import galtatra.etp.common.smartcard.reader.SmartCardReaderLogged;
import galtatra.etp.rkl.kis.KeyInjectionSmartcardAPI;
import galtatra.etp.rkl.kis.perso.KisPersonalizer;
import galtatra.etp.rkl.kis.perso.PersonalizationStatusCallback;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import openkms.gp.AID;
import openkms.gp.CapFile;

import org.eclipse.wb.swing.FocusTraversalOnArray;

public class KisPersonalizerGui {

	private JFrame frmSam;
	private JTextField edit_HsmIpAddress;
	private JTextField edit_HsmIpPort;
	private JComboBox<String> combo_CardReader;
	private JFlashingTextField text_Status;
	private JFlashingTextField text_Details;
	private JButton button_DoPersonalize;
	private JPanel panel_Messages;
	
	/**
	 * HSM connection settings, read once in the constructor; initializeHsm uses them each time it
	 * has to build a new connection.
	 */
	private String hsmIpAddress;
	private int hsmIpPort;
	private int hsmMaxSockets;
	private int hsmTimeout;

	/**
	 * Settings-file key material and paths; KMC is only ever null in this class, while ZPK, KEK
	 * and KEK_AS_ZMK are filled by AppInitThread rather than by the settings file.
	 */
	private String capFilePath;
	private String ZMK;
	private String ZPK;
	private String KEK;
	private String KEK_AS_ZMK;
	private String KMC = null;
	private byte currentKeysVersion = 0;
	private String CK_ENC_P;
	private String CK_MAC_P;
	private String CK_DEK_P;
	
	private byte newKeysVersion = 0;		// Новая версия ключей
	/**
	 * The three new card keys as read from the settings file; AppInitThread re-exports each of
	 * them under KEK_AS_ZMK into the matching Pair of encrypted key and check value.
	 */
	private String new_CK_ENC_under_LMK;
	private String new_CK_MAC_under_LMK;
	private String new_CK_DEK_under_LMK;
	private Pair<String, String> new_CK_ENC_under_KEK;
	private Pair<String, String> new_CK_MAC_under_KEK;
	private Pair<String, String> new_CK_DEK_under_KEK;
	
	/**
	 * Defaults that readParameters overrides whenever the matching property is present.
	 */
	private boolean PCI_HSM_COMPLIANCE = false;
	private IPayShield9000.PinBlockFormat PIN_BLOCK_FORMAT = IPayShield9000.PinBlockFormat.PIN_FORMAT__X9_8_0;
	private int AMOUNT_OF_PINS = 2;
	private SecurityLevel SECURITY_LEVEL = SecurityLevel.SECURITY_LEVEL_NONE;
	
	/**
	 * The HSM connection is created lazily and reused across runs; appletApi and personalizer are
	 * rebuilt on every personalization, and cardReader is replaced by initCardReader.
	 */
	private IPayShield9000 hsm = null;
	private KeyInjectionSmartcardAPI appletApi = null;
	private KisPersonalizer personalizer = null;
	private SmartCardReaderLogged cardReader = null;	
	
	/**
	 * The one piece of state shared by the EDT, the worker threads and StatusThread; its initial
	 * NOTHING_HAPPENS value is what lets the reader combo connect while the constructor is still
	 * running.
	 */
	private PersonalizationStatusCallback.Status currentStatus = PersonalizationStatusCallback.Status.NOTHING_HAPPENS;

	/**
	 * Lets KisPersonalizer report its own steps, such as quality control, PIN printing or key
	 * change. It does this only by storing the status, so StatusThread shows those steps on its
	 * next poll.
	 */
	private class PersonalizationStatusCallbackGui extends PersonalizationStatusCallback {
	
		@Override
		public void changeStatus(PersonalizationStatusCallback.Status status) {
			currentStatus = status;
		}
	}
	
	/**
	 * Polls currentStatus about every 100 ms and redraws the controls for that state; only EXIT
	 * ends the loop. An InterruptedException or SmartCardReaderException is swallowed so polling
	 * goes on. An exception from IsCardInserted skips that pass's sleep, so the next pass runs at
	 * once.
	 */
	public class StatusThread implements Runnable {

		public void run() {
			boolean needExit = false;
			while(!needExit) {
				try {					
					switch(currentStatus) {
					case APP_INIT:
						enableControls(false);
						button_DoPersonalize.setEnabled(false);

						text_Status.setText(JFlashingTextField.MessageType.INFO, "Инициализация приложения...", false);
						text_Details.setText(JFlashingTextField.MessageType.INFO, "", false);
						break;
					case APP_INIT_ERROR:
						enableControls(false);
						button_DoPersonalize.setEnabled(false);

						text_Status.setText(JFlashingTextField.MessageType.ERROR, "Ошибка инициализации приложения!", true);
						break;
					case NOTHING_HAPPENS:
						enableControls(true);
						
						// Card presence is re-checked on every pass, so inserting a card enables
						// the button within about one polling interval without any event.
						if(cardReader == null || !cardReader.IsCardInserted()) {
							button_DoPersonalize.setEnabled(false);

							text_Status.setText(JFlashingTextField.MessageType.INFO, "Вставьте карту в считыватель", true);
						} else {
							button_DoPersonalize.setEnabled(true);

							text_Status.setText(JFlashingTextField.MessageType.INFO, "Нажмите кнопку \"Персонализировать\"", true);
						}
						text_Details.setText(JFlashingTextField.MessageType.INFO, "", false);
						break;
					case APPLET_LOADING:
						enableControls(false);
						button_DoPersonalize.setEnabled(false);

						text_Status.setText(JFlashingTextField.MessageType.INFO, "Загрузка апплета на карту...", false);
						text_Details.setText(JFlashingTextField.MessageType.INFO, "", false);
						break;
					case APPLET_INSTALLING:
						enableControls(false);
						button_DoPersonalize.setEnabled(false);

						text_Status.setText(JFlashingTextField.MessageType.INFO, "Инсталляция апплета...", false);
						text_Details.setText(JFlashingTextField.MessageType.INFO, "", false);
						break;
					case APPLET_PERSONALIZING:
						enableControls(false);
						button_DoPersonalize.setEnabled(false);

						text_Status.setText(JFlashingTextField.MessageType.INFO, "Персонализация апплета...", false);
						text_Details.setText(JFlashingTextField.MessageType.INFO, "", false);
						break;
					case APPLET_DELETING:
						enableControls(false);
						button_DoPersonalize.setEnabled(false);

						text_Status.setText(JFlashingTextField.MessageType.WARNING, "Персонализация апплета завершена с ошибкой", false);
						text_Details.setText(JFlashingTextField.MessageType.WARNING, "Удаление апплета...", false);
						break;
					case QUALITY_CONTROL:
						enableControls(false);
						button_DoPersonalize.setEnabled(false);

						text_Status.setText(JFlashingTextField.MessageType.INFO, "Проверка апплета...", false);
						text_Details.setText(JFlashingTextField.MessageType.INFO, "", false);
						break;
					case PIN_PRINTING:
						enableControls(false);
						button_DoPersonalize.setEnabled(false);

						text_Status.setText(JFlashingTextField.MessageType.INFO, "Печать ПИН-конвертов...", false);
						text_Details.setText(JFlashingTextField.MessageType.INFO, "", false);
						break;
					case KEY_CHANGING:
						enableControls(false);
						button_DoPersonalize.setEnabled(false);

						text_Status.setText(JFlashingTextField.MessageType.INFO, "Смена ключей домена безопасности...", false);
						text_Details.setText(JFlashingTextField.MessageType.INFO, "", false);
						break;
					case PERSO_SUCCESS:
						enableControls(true);
						button_DoPersonalize.setEnabled(false);

						text_Status.setText(JFlashingTextField.MessageType.SUCCESS, "Апплет успешно персонализирован", false);
						text_Details.setText(JFlashingTextField.MessageType.SUCCESS, "Извлеките карту из считывателя", true);
						
						// The result screen stays until the card is removed, then falls back to
						// NOTHING_HAPPENS. A new run therefore needs the card to be taken out and
						// inserted again before the button is enabled.
						if(cardReader == null || !cardReader.IsCardInserted()) 
							currentStatus = PersonalizationStatusCallback.Status.NOTHING_HAPPENS;
						
						break;
					case PERSO_ERROR:
						enableControls(true);
						button_DoPersonalize.setEnabled(false);

						text_Status.setText(JFlashingTextField.MessageType.ERROR, "Персонализация апплета завершена с ошибкой", false);
						text_Details.setText(JFlashingTextField.MessageType.ERROR, "Извлеките карту из считывателя", true);
						
						if(cardReader == null || !cardReader.IsCardInserted()) 
							currentStatus = PersonalizationStatusCallback.Status.NOTHING_HAPPENS;
						
						break;
					case EXIT:
						needExit = true;
						break;
					default:
						break;
					}
					
					Thread.sleep(100);
				} catch (InterruptedException e) {
				} catch (SmartCardReaderException e) {
				}
			}
		}
		
	}
	
	/**
	 * Created with the window but started only in main, after the status has been set to APP_INIT.
	 */
	private Thread statusThread = new Thread(new StatusThread());
	
	/**
	 * Prepares the keys shared by every card in this session. It generates a temporary ZMK, then
	 * generates a KEK exported under it in X9.17 form. It imports that export back as a ZMK, so
	 * the KEK is also held under the LMK as ZMK type (KEK_AS_ZMK). The three new card keys are
	 * exported under KEK_AS_ZMK, yielding the encrypted key and check-value pairs that
	 * DomainKeysProvider needs.
	 */
	public class AppInitThread implements Runnable {

		public void run() {
			
			try {
				currentStatus = PersonalizationStatusCallback.Status.APP_INIT;
				
				initializeHsm();
				PayShield9000Key tempZmk = hsm.GenerateKey(PayShield9000Key.KeyType.ZMK, PayShield9000Key.KeyLength.DOUBLE);
				PayShield9000Key k = hsm.GenerateKey(PayShield9000Key.KeyType.KEK, PayShield9000Key.KeyLength.DOUBLE, PayShield9000Key.KeyType.ZMK, tempZmk.KeyUnderLMK, PayShield9000Key.ExportFormat.X9_17);
				
				KEK = k.KeyUnderLMK;
				KEK_AS_ZMK = hsm.ImportKey(PayShield9000Key.KeyType.ZMK, k.KeyUnderEXP, PayShield9000Key.ExportFormat.X9_17, tempZmk.KeyUnderLMK).KeyUnderLMK;
				
				k = hsm.ExportKey(PayShield9000Key.KeyType.CK_ENC, new_CK_ENC_under_LMK, PayShield9000Key.KeyType.ZMK, KEK_AS_ZMK, PayShield9000Key.ExportFormat.X9_17, 0);
				new_CK_ENC_under_KEK = new Pair<String, String>(k.KeyUnderEXP, k.KCV);
				
				k = hsm.ExportKey(PayShield9000Key.KeyType.CK_MAC, new_CK_MAC_under_LMK, PayShield9000Key.KeyType.ZMK, KEK_AS_ZMK, PayShield9000Key.ExportFormat.X9_17, 0);
				new_CK_MAC_under_KEK = new Pair<String, String>(k.KeyUnderEXP, k.KCV);
				
				k = hsm.ExportKey(PayShield9000Key.KeyType.CK_DEK, new_CK_DEK_under_LMK, PayShield9000Key.KeyType.ZMK, KEK_AS_ZMK, PayShield9000Key.ExportFormat.X9_17, 0);
				new_CK_DEK_under_KEK = new Pair<String, String>(k.KeyUnderEXP, k.KCV);
				
				// One ZPK is generated per application start and handed to both KisPersonalizer
				// and DomainKeysProvider for every card personalized in this session.
				ZPK = hsm.GenerateKey(PayShield9000Key.KeyType.ZPK, PayShield9000Key.KeyLength.DOUBLE).KeyUnderLMK;
				
				// Reaching NOTHING_HAPPENS is what first enables the reader controls; on failure
				// the status stays APP_INIT_ERROR until the window closes, because nothing in this
				// class leaves that state except EXIT.
				currentStatus = PersonalizationStatusCallback.Status.NOTHING_HAPPENS;
			} catch (Exception e) {
				System.out.println("Personalization FAILED with the following error:");
				e.printStackTrace();
								
				// text_Details is set after the status change, and the APP_INIT_ERROR branch never writes
				// text_Details, so the error text stays on screen.
				currentStatus = PersonalizationStatusCallback.Status.APP_INIT_ERROR;
				text_Details.setText(JFlashingTextField.MessageType.ERROR, e.getMessage(), false);
			}
		}
	}
	
	private Thread appInitThread = new Thread(new AppInitThread());
	
	/**
	 * Runs one personalization from start to finish on a fresh thread. Before any card command it
	 * re-powers the selected reader and checks the HSM link. Each run builds a new personalizer,
	 * keys provider and HSM-backed secure channel, so settings and startup keys are read as they
	 * stand at that moment.
	 */
	public class PersonalizationThread implements Runnable {

		public void run() {
			Pair<AID, List<AID>> aids = null;
			byte[] packageAid = null;
			
			try {			    
			    currentStatus = PersonalizationStatusCallback.Status.APPLET_LOADING;
				initCardReader();

				initializeHsm();
				personalizer = new KisPersonalizer(
						hsm,
						ZMK,
						ZPK,
						KEK_AS_ZMK,
						PIN_BLOCK_FORMAT,
						AMOUNT_OF_PINS,
						SECURITY_LEVEL,
						new PersonalizationStatusCallbackGui()
						);
				ICardKeysProvider keysProv = new DomainKeysProvider(
						hsm,
						KEK,
						ZPK,
						KMC,
						currentKeysVersion,
						CK_ENC_P,
						CK_MAC_P,
						CK_DEK_P,
						newKeysVersion,
						new_CK_ENC_under_KEK,
						new_CK_MAC_under_KEK,
						new_CK_DEK_under_KEK);
				ISecureChannel secureChannel = new SecureChannelWithPayShield9000(hsm, keysProv);
				appletApi = new KeyInjectionSmartcardAPI(cardReader, secureChannel);
				
				// Init returns the card's info together with its key info; the CPLC bytes from the
				// first part are logged so the card can be identified in console output.
				Pair<GpCardInfo, GpCardKeysInfo> cardInfo = appletApi.Init();				
				System.out.println("Personalizing card with CPLC " + Util.byteArrayToHexString(cardInfo.getL().cplc) + " ...");
				
				// Selecting with an empty AID and authenticating at SECURITY_LEVEL come before the
				// package delete and install commands below.
				appletApi.Select(new byte[]{});
				appletApi.Authenticate(SECURITY_LEVEL);

				File f = new File(capFilePath);
				CapFile capFile;
				try (FileInputStream in = new FileInputStream(f)) {
					capFile = new CapFile(in);
				}
				// From here on packageAid is non-null, which is what makes a later failure trigger
				// the cleanup deletion; it is set only after appletApi exists, so the cleanup
				// calls always have an object.
				packageAid = capFile.getPackageAID().getBytes();
				// Removes any copy of the package already on the card; a failure here, for example
				// when the package is absent, is ignored and the install proceeds.
				try {
					appletApi.DeletePackage(packageAid);
				} catch (Exception e) {
					// NOP
				}
				// InstallPacket returns the package AID with the list of applet AIDs in the CAP
				// file; only the first applet in that list is instantiated below.
				aids = appletApi.InstallPacket(capFile);
				
				currentStatus = PersonalizationStatusCallback.Status.APPLET_INSTALLING;
				appletApi.InstallApplet(aids.getL().getBytes(), aids.getR().get(0).getBytes(), new byte[]{ (byte)0xC9, 0 }, new byte[] {});
				
				currentStatus = PersonalizationStatusCallback.Status.APPLET_PERSONALIZING;
				appletApi.Select();
				// While this runs, KisPersonalizer may push further statuses through the callback;
				// the returned MAC key is logged only in its exported form.
				PayShield9000Key macKey = personalizer.PersonalizeApplet(appletApi, false);
				System.out.println("MAC key under ZMK: " + macKey.KeyUnderEXP);
				
				System.out.println("Card successfully personalized.");
				currentStatus = PersonalizationStatusCallback.Status.PERSO_SUCCESS;
			} catch (Exception e) {
				System.out.println("Personalization FAILED with the following error:");
				e.printStackTrace();
								
				// Cleanup is attempted only once the package may have reached the card. It
				// re-selects, re-authenticates and deletes the package, printing and ignoring any
				// error in those steps. Whatever happens, the status ends as PERSO_ERROR.
				if(packageAid != null) {
					currentStatus = PersonalizationStatusCallback.Status.APPLET_DELETING;
					try {
						appletApi.Select(new byte[]{});
						appletApi.Authenticate(SECURITY_LEVEL);
						appletApi.DeletePackage(packageAid);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
				
				currentStatus = PersonalizationStatusCallback.Status.PERSO_ERROR;				
			}
		}
	}
	
	/**
	 * Replaced on each press of the personalize button; the window-close handler waits only for
	 * the most recent one.
	 */
	Thread personalizationThread = null;
	private JButton button_RefreshReadersList;
	
	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Builds and shows the window on the EDT. If the constructor throws, for example because
		// perso.settings is missing, window is still null, so the error is only printed and
		// nothing is started.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				KisPersonalizerGui window = null; 
				try {
					window = new KisPersonalizerGui();
					window.frmSam.setVisible(true);
					
					window.currentStatus = PersonalizationStatusCallback.Status.APP_INIT;
					window.statusThread.start();
					window.appInitThread.start();
				} catch (Exception e) {
					e.printStackTrace();
					if(window != null && window.text_Status != null)
						window.text_Status.setText(JFlashingTextField.MessageType.ERROR, e.getMessage(), true);
				}
			}
		});
	}

	/**
	 * Create the application.
	 */
	public KisPersonalizerGui() throws Exception {
		// The widgets must exist before populateGuiFields writes into them, and readParameters
		// must run first so the HSM fields show the loaded values; an IOException from reading the
		// settings aborts construction.
		initializeGui();
		
		readParameters();
		populateGuiFields();
	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initializeGui() {
		frmSam = new JFrame();
		frmSam.setResizable(false);
		frmSam.setTitle("Станция персонализации SAM-модуля");
		
		// Closing sets EXIT so StatusThread leaves its loop, then waits up to one second each for
		// the latest personalization thread and for StatusThread. AppInitThread is not waited for.
		// The frame's EXIT_ON_CLOSE then ends the process.
		frmSam.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent event) {
            	currentStatus = PersonalizationStatusCallback.Status.EXIT;

            	try {
	            	if(personalizationThread != null)
	            		personalizationThread.join(1000);
	            	if(statusThread != null)
	            		statusThread.join(1000);
				} catch (InterruptedException e) {
					// NOP
				}
            }
        });
		
		frmSam.setBounds(100, 100, 584, 155);
		frmSam.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		JPanel panel_Hsm = new JPanel();
		frmSam.getContentPane().add(panel_Hsm, BorderLayout.NORTH);
		panel_Hsm.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
		
		JLabel lblHsmIpAddress = new JLabel("IP адрес HSM: ");
		panel_Hsm.add(lblHsmIpAddress);
		
		edit_HsmIpAddress = new JTextField();
		edit_HsmIpAddress.setEditable(false);
		panel_Hsm.add(edit_HsmIpAddress);
		edit_HsmIpAddress.setColumns(15);
		
		JLabel lblPort = new JLabel("порт: ");
		panel_Hsm.add(lblPort);
		
		edit_HsmIpPort = new JTextField();
		edit_HsmIpPort.setEditable(false);
		panel_Hsm.add(edit_HsmIpPort);
		edit_HsmIpPort.setColumns(6);
		
		JPanel panel_ReaderAndMessages = new JPanel();
		frmSam.getContentPane().add(panel_ReaderAndMessages, BorderLayout.CENTER);
		panel_ReaderAndMessages.setLayout(new BorderLayout(0, 0));
		
		JPanel panel_CardReader = new JPanel();
		panel_ReaderAndMessages.add(panel_CardReader, BorderLayout.NORTH);
		
		JLabel lblCardReader = new JLabel("             Карт-ридер: ");
		panel_CardReader.add(lblCardReader);
		
		combo_CardReader = new JComboBox<String>();
		// Switching readers reconnects only while idle or showing a result, so the reader is never
		// swapped in the middle of a run. The listener also fires when populateCardReadersList
		// adds and selects items, including during construction. Reader errors go to the status
		// line instead of propagating.
		combo_CardReader.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					switch(currentStatus) {
					case NOTHING_HAPPENS:
					case PERSO_SUCCESS:
					case PERSO_ERROR:
						initCardReader();
					default:
						break;
					}
				} catch (SmartCardReaderException e1) {
					text_Status.setText(JFlashingTextField.MessageType.ERROR, e1.getMessage(), true);
					
				}
			}
		});
		combo_CardReader.setPreferredSize(new Dimension(280, 22));
		combo_CardReader.setMinimumSize(new Dimension(280, 22));
		panel_CardReader.add(combo_CardReader);
		
		// Re-enumerates the readers; through the combo listener this also reconnects to the newly
		// selected first reader when the status allows it.
		button_RefreshReadersList = new JButton("Обновить");
		button_RefreshReadersList.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					populateCardReadersList();
				} catch (SmartCardReaderException e1) {
					text_Status.setText(JFlashingTextField.MessageType.ERROR, e1.getMessage(), true);
				}
			}
		});
		panel_CardReader.add(button_RefreshReadersList);
		
		panel_Messages = new JPanel();
		panel_ReaderAndMessages.add(panel_Messages, BorderLayout.SOUTH);
		panel_Messages.setLayout(new BorderLayout(0, 0));
		
		text_Status = new JFlashingTextField();
		text_Status.setText("Инициализация...");
		panel_Messages.add(text_Status, BorderLayout.NORTH);
		text_Status.setFont(new Font("Tahoma", Font.BOLD, 12));
		text_Status.setBorder(null);
		text_Status.setHorizontalAlignment(SwingConstants.CENTER);
		text_Status.setEditable(false);
		text_Status.setColumns(10);
		text_Status.setBackground(SystemColor.info);
		
		text_Details = new JFlashingTextField();
		panel_Messages.add(text_Details, BorderLayout.SOUTH);
		text_Details.setFont(new Font("Tahoma", Font.BOLD, 12));
		text_Details.setBorder(null);
		text_Details.setHorizontalAlignment(SwingConstants.CENTER);
		text_Details.setBackground(SystemColor.info);
		text_Details.setEditable(false);
		text_Details.setColumns(10);
		
		JPanel panel_Buttons = new JPanel();
		frmSam.getContentPane().add(panel_Buttons, BorderLayout.SOUTH);
		
		button_DoPersonalize = new JButton("Персонализировать");
		// Only the thread start runs on the EDT, so the catch here sees errors from starting the
		// thread, not from the personalization itself, which reports through currentStatus.
		button_DoPersonalize.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					personalizeCard();
				} catch (Exception e1) {
					text_Status.setText(JFlashingTextField.MessageType.ERROR, e1.getMessage(), true);
					e1.printStackTrace();					
				}
			}
		});
		panel_Buttons.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
		panel_Buttons.add(button_DoPersonalize);
		// Keyboard focus moves from the reader choice to the personalize button, then over the
		// read-only HSM fields.
		frmSam.setFocusTraversalPolicy(new FocusTraversalOnArray(new Component[]{combo_CardReader, button_DoPersonalize, edit_HsmIpAddress, edit_HsmIpPort}));
	}
	
	/**
	 * Reuses the existing connection when an echo succeeds. Otherwise, including on first use, it
	 * builds a connector over a single configured port, logs the compliance status and echoes once
	 * as a connectivity check. Any failure propagates to the calling thread, which then moves to
	 * its error status.
	 */
	private void initializeHsm() throws Exception {
	    RealHsmBase realHSM;
	    
    	if(hsm != null) {
	    	try {
	    		hsm.Echo(new String("Test HSM connection...").getBytes());
	    		return;
	    	} catch (Exception e) {
	    		// NOP - try to reconnect 
	    	}    		
    	}
    	
	    realHSM = new RealHsmBase(new RealHsmBase.RealHsmPort[] { new RealHsmBase.RealHsmPort(hsmIpAddress, hsmIpPort, hsmMaxSockets, hsmTimeout) }, PCI_HSM_COMPLIANCE);
		PayShield9000CommandError.fill();
	    
        hsm = new PayShield9000Connector(realHSM, PCI_HSM_COMPLIANCE);
        IPayShield9000.PciHsmComplianceStatus pciStatus = hsm.RetrievePciHsmComplianceStatus();
        System.out.println(String.format("PCI HSM Compliance Status: %s (%d)", pciStatus, pciStatus.toInt()));

        System.out.println(new String(hsm.Echo(new String("HSM will be used for SAM personalization").getBytes())));
	}

	/**
	 * Reads perso.settings from the working directory. Absent numeric properties fall back to
	 * defaults, so a file without hsmIpPort gives 1500. Absent string properties such as
	 * hsmIpAddress or capFilePath stay null. A malformed number, a key version outside the byte
	 * range of -128 to 127, or an unknown enum name throws an unchecked exception that escapes the
	 * IOException handler and aborts construction.
	 */
	private void readParameters() throws IOException {
		Properties settings = new Properties();
		FileInputStream in = null;
		
		try {			
			in = new FileInputStream("perso.settings");
			settings.load(in);
			// The stream is closed and nulled on the success path so the finally block does not
			// close it a second time.
			in.close();
			in = null;
			
			hsmIpAddress = settings.getProperty("hsmIpAddress");
			hsmIpPort = Integer.parseInt(settings.getProperty("hsmIpPort", "1500"));
			hsmMaxSockets = Integer.parseInt(settings.getProperty("hsmMaxSockets", "4"));
			hsmTimeout = Integer.parseInt(settings.getProperty("hsmTimeout", "5000"));
			
			capFilePath = settings.getProperty("capFilePath");
			ZMK = settings.getProperty("ZMK");
			CK_ENC_P = settings.getProperty("CK_ENC");
			CK_MAC_P = settings.getProperty("CK_MAC");
			CK_DEK_P = settings.getProperty("CK_DEK");
			currentKeysVersion = Byte.parseByte(settings.getProperty("currentKeysVersion", "1"));
			newKeysVersion = Byte.parseByte(settings.getProperty("newKeysVersion", "1"));
			new_CK_ENC_under_LMK = settings.getProperty("new_CK_ENC");
			new_CK_MAC_under_LMK = settings.getProperty("new_CK_MAC");
			new_CK_DEK_under_LMK = settings.getProperty("new_CK_DEK");
			
			PCI_HSM_COMPLIANCE = Boolean.parseBoolean(settings.getProperty("PCI_HSM_COMPLIANCE", "false"));
			AMOUNT_OF_PINS = Integer.parseInt(settings.getProperty("AMOUNT_OF_PINS", "2"));
			PIN_BLOCK_FORMAT = IPayShield9000.PinBlockFormat.valueOf(settings.getProperty("PIN_BLOCK_FORMAT", "PIN_FORMAT__X9_8_0"));
			SECURITY_LEVEL = SecurityLevel.valueOf(settings.getProperty("SECURITY_LEVEL", "SECURITY_LEVEL_NONE"));
			
		} catch(IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			if(in != null) {
				try {
					in.close();
				} catch(@SuppressWarnings("unused") IOException e) {
					// NOP
				}
			}
		}
	}

	private void populateGuiFields() throws SmartCardReaderException {
		edit_HsmIpAddress.setText(hsmIpAddress);
		edit_HsmIpPort.setText(String.format("%d", hsmIpPort));
		
		populateCardReadersList();
	}

	/**
	 * With no readers attached the combo is left empty, so initCardReader finds no selection,
	 * cardReader stays null and StatusThread keeps the personalize button disabled.
	 */
	private void populateCardReadersList() throws SmartCardReaderException {
		String[] readerNames = SmartCardReader.GetReadersList();
		
		combo_CardReader.removeAllItems();
		if(readerNames.length > 0) {
			for(int i = 0; i < readerNames.length; i++) {
				combo_CardReader.addItem(readerNames[i]);
			}
			combo_CardReader.setSelectedIndex(0);
		}
	}
	
	/**
	 * The previous reader is always dropped first, even when PowerOff fails, so a reader is never
	 * left open once a new one is chosen. A new reader is opened only when the combo has a
	 * selection; otherwise cardReader is left null.
	 */
	private void initCardReader() throws SmartCardReaderException {
		if(cardReader != null) {
			try {
				cardReader.PowerOff();
			} catch(@SuppressWarnings("unused") Exception e) {
				// NOP
			} finally {
				cardReader = null;
			}
		}
		
		int idx = combo_CardReader.getSelectedIndex();
		if(idx >= 0) {
			String name = combo_CardReader.getItemAt(idx);
			cardReader = new SmartCardReaderLogged(name, new ConsoleLogger());
			cardReader.PowerOn();
		}
	}
	
	/**
	 * Each call starts an independent thread; overlapping runs are prevented only because
	 * StatusThread disables the button outside NOTHING_HAPPENS.
	 */
	private void personalizeCard() {
		personalizationThread = new Thread(new PersonalizationThread());
		personalizationThread.start();
	}
	
	/**
	 * Covers only the reader combo and refresh button; the personalize button's state is set
	 * separately by StatusThread in every status branch.
	 */
	private void enableControls(boolean isEnabled) {
		combo_CardReader.setEnabled(isEnabled);
		button_RefreshReadersList.setEnabled(isEnabled);
	}
}
