/*
 * Feeds configuration values and shared beans into static state once the Spring context has built
 * this bean. The five `@Value` fields are read from application properties, and the constructor
 * injects ProxyDao. `initResource` then passes the paths to the parser classes' static setters and
 * hands ProxyDao to TrackerCore and to two shared maps. Last, it scans the package for
 * `@InjectResource` classes and fills their static fields with beans from the context.
 */
package cn.edu.allevio.codetracker.scan.config;

import cn.edu.allevio.codetracker.scan.annotation.InjectResource;
import cn.edu.allevio.codetracker.scan.core.NodeMapping;
import cn.edu.allevio.codetracker.scan.core.TrackerCore;
import cn.edu.allevio.codetracker.scan.core.UnitedHandler;
import cn.edu.allevio.codetracker.scan.core.tree.parser.CppFileParser;
import cn.edu.allevio.codetracker.scan.core.tree.parser.JsFileParser;
import cn.edu.allevio.codetracker.scan.core.tree.parser.PythonFileParser;
import cn.edu.allevio.codetracker.scan.dao.ProxyDao;

import java.lang.reflect.Modifier;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

/**
 * @description init scan resource like dao from yml
 */
@Configuration
public class ResourceConfig {
	/**
	 * Each placeholder has no default, so the named property must be present in the configuration
	 * for the bean to be created.
	 */
	@Value("${custom.babel.path}")
	private String babelPath;
	@Value("${custom.filbert.path}")
	private String filbertPath;
	@Value("${custom.cppParse.executionPath}")
	private String cppExecutePath;
	@Value("${custom.cppParse.resultHome}")
	private String cppResultHome;
	@Value("${custom.cppParse.repositoryPath}")
	private String repositoryPath;
	ProxyDao proxyDao;
	@Autowired
	private ApplicationContext applicationContext;

	/**
	 * Constructor injection means proxyDao is set before any other step runs.
	 */
	@Autowired
	public ResourceConfig(ProxyDao proxyDao) {
		this.proxyDao = proxyDao;
	}

	/**
	 * This runs once, after the constructor and field injection, so all path fields and
	 * applicationContext are already filled.
	 */
	@PostConstruct
	public void initResource(){
		JsFileParser.setBabelPath(babelPath);
		PythonFileParser.setFilbertPath(filbertPath);
		CppFileParser.setExecutionPath(cppExecutePath);
		CppFileParser.setResultHome(cppResultHome);
		CppFileParser.setRepositoryPath(repositoryPath);
		TrackerCore.setProxyDao(proxyDao);
		// The same ProxyDao instance is registered under the key ProxyDao.class in both shared
		// maps.
		NodeMapping.putSharedStaticValInMap(ProxyDao.class, this.proxyDao);
	       //统一处理中需要有value，才能够补足数据
        UnitedHandler.putSharedStaticValInMap(ProxyDao.class, this.proxyDao);
		// Called after the setters, so scanned classes can see the parser and DAO state set above.
		injectResources();
	}

	/**
	 * Gives each static @InjectResource field of the @InjectResource types the bean of its type.
	 */
	private void injectResources() {
		// Passing false turns off the default component filters, so only classes matching the
		// InjectResource filter below become candidates.
		ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
		scanner.addIncludeFilter(new AnnotationTypeFilter(InjectResource.class));
		for (BeanDefinition definition : scanner.findCandidateComponents("cn.edu.allevio.codetracker.scan")) {
			Class<?> type = ClassUtils.resolveClassName(definition.getBeanClassName(), applicationContext.getClassLoader());
			// Only fields declared on this class itself are visited, not inherited ones.
			ReflectionUtils.doWithLocalFields(type, field -> {
				// Instance fields are skipped because there is no object to set them on, which is
				// why a null target is passed below.
				if (field.isAnnotationPresent(InjectResource.class) && Modifier.isStatic(field.getModifiers())) {
					ReflectionUtils.makeAccessible(field);
					// getBean by type fails when the context has no bean of that type, or more
					// than one, and that stops startup.
					ReflectionUtils.setField(field, null, applicationContext.getBean(field.getType()));
				}
			});
		}
	}
}
