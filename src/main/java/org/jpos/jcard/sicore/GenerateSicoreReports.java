/*
 * Builds two SICORE text reports from the SicoreReport in the context, uploads them to a
 * configured cloud storage bucket under a per-issuer, per-process path, and stores each uploaded
 * path in the context. doPrepare checks SICORE_PROCESS, then builds and uploads the tax
 * transactions report before the tax payers report, so a failure in the first means the second is
 * never built. abort reads back the stored paths and deletes whichever of those files still exist.
 * Failures add an Alert under ALERT and surface as BLException with result code sys.error.txn.
 */
package org.jpos.jcard.sicore;

import com.prisma.prepaidcard.cloud.aws.CloudStorageClient;

import java.io.File;
import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jpos.core.Configuration;
import org.jpos.core.ConfigurationException;
import org.jpos.core.Environment;
import org.jpos.ee.BLException;
import org.jpos.ee.SicoreProcess;
import org.jpos.jcard.Assertion;
import org.jpos.jcard.JCardTxnSupport;
import org.jpos.jcard.helper.AwsClientRegister;
import org.jpos.jcard.helper.IssuerConfigurations;
import org.jpos.jcard.sicore.model.SicoreReport;
import org.jpos.notification.dto.Alert;
import org.jpos.notification.enums.AlertCode;
import org.jpos.transaction.Context;
import org.jpos.wrapper.EnvironmentWrapper;

/*
    agregar los reportes generados al ctx (path dentro de s3)
    si es abortado:
        borrar los reportes creados.
    subir a s3 en la carpeta
    'issuers/{issuerName}/sicore/{sicoreProcessId}/{currentDate:yyyyMMdd}_sicore_tax_transactions.txt' y _sicore_tax_payers.txt'

*/
public class GenerateSicoreReports extends JCardTxnSupport {

    private static final DateTimeFormatter DATE_FORMAT_FILE_NAME = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final String UNDERSCORE = "_";
    private static final String SICORE_TAXES_TRANSACTIONS_REPORT_FILE_NAME = "sicore_tax_transactions.txt";
    private static final String SICORE_TAX_PAYERS_REPORT_FILE_NAME = "sicore_tax_payers.txt";
    /**
     * Three %s slots, filled in order with the lower-cased issuer name, the process id and the
     * dated file name.
     */
    private static final String SICORE_REPORT_PATH = "issuers/%s/sicore/%s/%s";
    private static final String BUCKET_NAME_PROPERTY = "bucket";
    public static final String SICORE = "SICORE";
    public static final String SM_CONNECTION_CHECKER = "SMConnectionChecker";

    /**
     * Both constructors fill these five fields; neither fills bucket.
     */
    private final CloudStorageClient cloudStorageClient;
    private final SicoreTaxesReportCreator taxesReportCreator;
    private final SicoreTaxPayersReportCreator taxPayersReportCreator;
    private final IssuerConfigurations issuerConfigurations;
    private final EnvironmentWrapper environmentWrapper;

    /**
     * Set only by setConfiguration, which rejects a missing value; every upload, existence check
     * and delete passes it, so setConfiguration must run before doPrepare or abort.
     */
    private String bucket;

    /**
     * Default wiring: storage client from AwsClientRegister, the text report creators, and issuer
     * configuration read through the global Environment.
     */
    public GenerateSicoreReports() throws ConfigurationException {
        this.cloudStorageClient = createAwsS3Client();
        this.taxesReportCreator = new TxtSicoreTaxesReportCreator();
        this.taxPayersReportCreator = new TxtSicoreTaxPayersReportCreator();
        this.environmentWrapper = new EnvironmentWrapper(Environment.getEnvironment());
        this.issuerConfigurations = new IssuerConfigurations(environmentWrapper);
    }

    /**
     * Takes every collaborator directly; bucket still comes only from setConfiguration.
     */
    public GenerateSicoreReports(
            CloudStorageClient cloudStorageClient,
            SicoreTaxesReportCreator taxesReportCreator,
            SicoreTaxPayersReportCreator taxPayersReportCreator,
            IssuerConfigurations issuerConfigurations,
            EnvironmentWrapper environmentWrapper
    ) {
        this.cloudStorageClient = cloudStorageClient;
        this.taxesReportCreator = taxesReportCreator;
        this.taxPayersReportCreator = taxPayersReportCreator;
        this.issuerConfigurations = issuerConfigurations;
        this.environmentWrapper = environmentWrapper;
    }

    /**
     * Validate, then the taxes report, then the tax payers report; any exception along the way
     * means PREPARED is never returned. Each step reads SICORE_PROCESS and SICORE_DATA from the
     * context again.
     */
    @Override
    protected int doPrepare(long id, Context ctx) throws Exception {
        validateDataRequiredIsPresentInCtx(ctx);
        generateTaxesReport(ctx);
        generateTaxPayersReport(ctx);

        return PREPARED;
    }

    /**
     * Only SICORE_PROCESS is checked here; SICORE_DATA is read by the create methods without a
     * prior check.
     */
    private void validateDataRequiredIsPresentInCtx(Context ctx) throws BLException {
        assertNotNull(
                ctx.get("SICORE_PROCESS"),
                "sys.error.txn", "Sicore process cannot be null"
        );
    }

    private void generateTaxPayersReport(Context ctx) throws BLException, ConfigurationException {
        SicoreProcess process = (SicoreProcess) ctx.get("SICORE_PROCESS");
        File report = createTaxPayersReport(ctx);
        String filePath = getFilePath(SICORE_TAX_PAYERS_REPORT_FILE_NAME, process);

        uploadTaxPayersReport(ctx, filePath, report);
        // The path enters the context only after the upload returns, so abort never tries to
        // delete a tax payers file whose upload failed.
        ctx.put("SICORE_TAX_PAYERS_PATH_REPORT", filePath);
    }

    private void generateTaxesReport(Context ctx) throws BLException, ConfigurationException {
        SicoreProcess process = (SicoreProcess) ctx.get("SICORE_PROCESS");
        File report = createTaxesReport(ctx);
        String filePath = getFilePath(SICORE_TAXES_TRANSACTIONS_REPORT_FILE_NAME, process);

        uploadTaxesReport(ctx, filePath, report);
        // Same rule as for tax payers: a path is stored only once its upload has succeeded.
        ctx.put("SICORE_TAX_TRANSACTIONS_REPORT_PATH", filePath);
    }

    /**
     * Adds no alert of its own, so an ALERT set by uploadFile stays in place.
     */
    private void uploadTaxPayersReport(Context ctx, String path, File report) throws BLException {
        try {
            uploadFile(path, report, ctx);
        } catch (Exception e) {
            ctx.log(e);
            throw new BLException("sys.error.txn", "Error uploading sicore report tax transactions", e);
        }
    }

    private void uploadTaxesReport(Context ctx, String path, File report) throws BLException {
        try {
            uploadFile(path, report, ctx);
        } catch (Exception e) {
            // A false return from the client makes uploadFile set J03016 and throw; that
            // BLException is caught here as well, so ALERT ends as J03015 and the error is wrapped
            // once more.
            ctx.put("ALERT", new Alert(getClass().getName(), AlertCode.J03015, e.toString()));
            ctx.log(e);
            throw new BLException("sys.error.txn", "Error uploading sicore report tax transactions", e);
        }
    }

    private void uploadFile(String path, File file, Context ctx) throws BLException {
        // The client reports failure by returning false; exceptions it throws instead pass through
        // to the callers' catch blocks.
        if (!cloudStorageClient.uploadFile(bucket, path, file)) {
            ctx.put("ALERT", new Alert(getClass().getName(), AlertCode.J03016));
            throw new BLException("sys.error.txn", "Error uploading file " + path);
        }
    }

    private String getFilePath(String baseFileName, SicoreProcess process) throws ConfigurationException {
        // Reads the clock on each call, so each report takes the date current when its path is
        // built. Example: issuer name "Demo" and process id 42 give
        // issuers/demo/sicore/42/<yyyyMMdd>_sicore_tax_transactions.txt.
        String filename = new StringBuilder(LocalDateTime.now().format(DATE_FORMAT_FILE_NAME))
                .append(UNDERSCORE)
                .append(baseFileName)
                .toString();

        return String.format(SICORE_REPORT_PATH, issuerConfigurations.getIssuerName().toLowerCase(), process.getId(), filename);
    }

    private File createTaxesReport(Context ctx) throws BLException {
        SicoreReport report = (SicoreReport) ctx.get("SICORE_DATA");

        // CollectionUtils.isEmpty is true for null or empty, so both cases are rejected before the
        // creator runs.
        Assertion.assertFalse(
                CollectionUtils.isEmpty(report.getTransactions()),
                "sys.error.txn",
                "Sicore tax transactions cannot be null/empty"
        );

        try {
            return taxesReportCreator.create(report.getTransactions());
        } catch (Exception ex) {
            // Any creator failure, IOException included, becomes a J03017 alert plus a BLException
            // carrying the cause.
            ctx.put("ALERT", new Alert(getClass().getName(), AlertCode.J03017, ex.toString()));
            ctx.log("Error generating sicore report for tax transactions");
            throw new BLException("sys.error.txn", "Error generating sicore report for tax transactions", ex);
        }
    }

    private File createTaxPayersReport(Context ctx) throws BLException {
        SicoreReport report = (SicoreReport) ctx.get("SICORE_DATA");

        Assertion.assertFalse(
                CollectionUtils.isEmpty(report.getTaxPayers()),
                "sys.error.txn",
                "Sicore tax payers cannot be null/empty"
        );

        try {
            return taxPayersReportCreator.create(report.getTaxPayers());
        } catch (Exception ex) {
            // Same handling as the taxes report, with alert code J03018.
            ctx.put("ALERT", new Alert(getClass().getName(), AlertCode.J03018, ex.toString()));
            ctx.log("Error generating sicore report for tax payers");
            throw new BLException("sys.error.txn", "Error generating sicore report for tax payers", ex);
        }
    }

    /**
     * Deletes only reports whose paths doPrepare stored, meaning ones already uploaded; blank or
     * absent paths are skipped. The transactions report goes first, then tax payers; both share
     * one catch that sets a J03019 alert and logs without rethrowing, so abort never throws.
     */
    @Override
    public void abort(long id, Serializable serializableCtx) {
        Context ctx = (Context) serializableCtx;
        String sicoreTaxTransactionsPath = ctx.get("SICORE_TAX_TRANSACTIONS_REPORT_PATH");
        String sicoreTaxPayersPath = ctx.get("SICORE_TAX_PAYERS_PATH_REPORT");

        try {
            if (StringUtils.isNotBlank(sicoreTaxTransactionsPath)) {
                deleteFile(sicoreTaxTransactionsPath, ctx);
            }

            if (StringUtils.isNotBlank(sicoreTaxPayersPath)) {
                deleteFile(sicoreTaxPayersPath, ctx);
            }
        } catch (Exception e) {
            ctx.put("ALERT", new Alert(getClass().getName(), AlertCode.J03019, e.toString()));
            ctx.log("Error deleting sicore files in abort");
        }
    }

    private void deleteFile(String path, Context ctx) throws BLException {
        // A path already gone from the bucket counts as done, with no alert.
        if (!cloudStorageClient.doesFileExists(bucket, path)) {
            return;
        }

        try {
            cloudStorageClient.deleteFile(bucket, path);
        } catch (Exception e) {
            // Within abort this BLException is caught there, so ALERT is replaced by J03019.
            ctx.put("ALERT", new Alert(getClass().getName(), AlertCode.J03020, e.toString()));
            throw new BLException("sys.error.txn", "Error deleting file " + path);
        }
    }

    private CloudStorageClient createAwsS3Client() throws ConfigurationException {
        return AwsClientRegister.get();
    }

    @Override
    public void setConfiguration(Configuration cfg) throws ConfigurationException {
        // cfg.get with a null default returns null when the bucket property is absent, which
        // Optional turns into a ConfigurationException; the parent configuration runs only after
        // bucket is set.
        this.bucket = Optional.ofNullable(cfg.get(BUCKET_NAME_PROPERTY, null))
                .orElseThrow(
                        () -> new ConfigurationException("Bucket name for uploading sicore report cannot be null")
                );

        super.setConfiguration(cfg);
    }
}
